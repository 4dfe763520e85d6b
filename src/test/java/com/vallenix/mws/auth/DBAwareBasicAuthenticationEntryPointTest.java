/*
 * Runs DBAwareBasicAuthenticationEntryPoint behind Spring's BasicAuthenticationFilter, with an
 * authentication manager that always throws a given failure. When the failure's cause chain holds
 * a MongoException, the answer must be a 500 with ErrorService's JSON body and no challenge. Any
 * other failure gets the usual 401 Basic challenge.
 */
package com.vallenix.mws.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.vallenix.mws.ErrorService;
import com.gmongo.GMongo;
import com.mongodb.MongoException;

import java.net.ServerSocket;
import java.util.Base64;

import org.junit.Test;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class DBAwareBasicAuthenticationEntryPointTest {

	private final ErrorService errorService = new ErrorService();

	private MockHttpServletResponse authenticate(final AuthenticationException failure) throws Exception {
		// Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
		// Mongo client points at a server that cannot be reached.
		ServerSocket socket = new ServerSocket(0);
		int unusedPort = socket.getLocalPort();
		socket.close();

		DBAwareBasicAuthenticationEntryPoint entryPoint = new DBAwareBasicAuthenticationEntryPoint();
		entryPoint.setRealmName("MWS");
		entryPoint.setMongo(new GMongo("127.0.0.1", unusedPort));
		entryPoint.setErrorService(errorService);
		// Spring's BasicAuthenticationEntryPoint checks in afterPropertiesSet that a realm name is
		// set, so the realm must be set before this call.
		entryPoint.afterPropertiesSet();

		// Every authentication attempt throws the given failure, so the filter hands that
		// exception to the entry point.
		BasicAuthenticationFilter filter = new BasicAuthenticationFilter(new AuthenticationManager() {
			public Authentication authenticate(Authentication authentication) {
				throw failure;
			}
		}, entryPoint);
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/rest/plugins");
		// Without a Basic Authorization header the filter would skip authentication and just pass
		// the request on.
		request.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes("UTF-8")));
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		return response;
	}

	@Test
	public void mongoOutageAnswersJsonError() throws Exception {
		MockHttpServletResponse response = authenticate(new AuthenticationServiceException("lookup failed",
				new DataAccessResourceFailureException("no database", new MongoException("connection refused"))));

		assertEquals(500, response.getStatus());
		assertEquals("application/json", response.getContentType());
		// The body must match ErrorService's JSON text exactly, and the next check pins that text
		// to the message resolved from messages.properties.
		assertEquals(errorService.getMongoConnectionErrorObject().toString(), response.getContentAsString());
		assertEquals("{\"messages\":[\"The MongoDB server cannot be reached. Please verify that it is running and that the connection settings are correct.\"]}",
				response.getContentAsString());
		assertNull(response.getHeader("WWW-Authenticate"));
	}

	@Test
	public void otherFailuresGetTheBasicChallenge() throws Exception {
		MockHttpServletResponse response = authenticate(new BadCredentialsException("bad credentials"));

		assertEquals(401, response.getStatus());
		assertEquals("Basic realm=\"MWS\"", response.getHeader("WWW-Authenticate"));
	}

	@Test
	public void dataAccessFailureWithoutMongoCauseGetsTheBasicChallenge() throws Exception {
		// The cause is a data access failure but not a MongoException, so the entry point is
		// expected to send the plain challenge: a data access failure alone is not enough for the
		// JSON error.
		MockHttpServletResponse response = authenticate(new AuthenticationServiceException("lookup failed",
				new DataAccessResourceFailureException("no database", new IllegalStateException("other store"))));

		assertEquals(401, response.getStatus());
		assertEquals("Basic realm=\"MWS\"", response.getHeader("WWW-Authenticate"));
	}
}
