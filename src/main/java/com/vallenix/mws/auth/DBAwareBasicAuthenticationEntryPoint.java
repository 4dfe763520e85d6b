package com.vallenix.mws.auth;

import com.vallenix.mws.ErrorService;
import com.gmongo.GMongo;
import com.mongodb.MongoException;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.www.BasicAuthenticationEntryPoint;

/**
 * <p>
 * Provides a new mechanism for responding when access to a resource is being attempted but an attempt to
 * authenticate the associated account has not yet been made.
 * </p>
 * <p>It is possible that a data access error occurred.  This check is performed to determine the
 * error which was encountered.  As it is more than likely that the error is related to an outage of
 * the expected MongoDB server, a specific message is returned to the user indicating this
 * specific situation.  All other types of access exceptions are delegated to the {@link BasicAuthenticationEntryPoint}
 * superclass for processing.</p>
 */
public class DBAwareBasicAuthenticationEntryPoint extends BasicAuthenticationEntryPoint {

	private static Log logger = LogFactory.getLog(DBAwareBasicAuthenticationEntryPoint.class);

	private GMongo mongo;

	private ErrorService errorService;

	/**
	 * <p>Overrides the default processing implemented by the {@link BasicAuthenticationEntryPoint} superclass.</p>
	 * <p>It is possible that a data access error occurred.  This check is performed to determine the
	 * error which was encountered.  As it is more than likely that the error is related to an outage of
	 * the expected MongoDB server, a specific message is returned to the user indicating this
	 * specific situation.  All other types of access exceptions are delegated to the {@link BasicAuthenticationEntryPoint}
	 * superclass for processing.</p>
	 * <p>This implementation responds with a JSON object which represents an error notification for consumption
	 * by an http client.  The error will indicate that a connection to the MongoDB server could not be established.</p>
	 *
	 * @param request
	 * @param response
	 * @param authException
	 * @throws IOException
	 * @throws ServletException
	 */
	@Override
	public void commence(final HttpServletRequest request, final HttpServletResponse response,
						 final AuthenticationException authException) throws IOException, ServletException {

		// Only the exact chain AuthenticationException, then DataAccessResourceFailureException,
		// then MongoException takes the database-outage path. A null exception, a missing cause or
		// any other cause type falls through to the superclass.
		if ((authException != null) &&
				(authException.getCause() instanceof DataAccessResourceFailureException) &&
				(authException.getCause().getCause() instanceof MongoException)) {
			// mongo must have been injected through setMongo before this branch runs, because its
			// address goes into the log message.
			logger.error("Error encountered while attempting to authenticate account or query database, " +
					"the MongoDB server is not available.  Please verify connection to server '" + mongo.getAddress() +
					"' and that MongoDB is running.");

			// Content type and status are set before the body is written, because they can no
			// longer change once the response is committed.
			response.setContentType("application/json");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			OutputStream os = response.getOutputStream();
			final Object jsonObject = errorService.getMongoConnectionErrorObject();
			// The error object is sent as its toString() text, encoded with the platform default
			// charset.
			os.write(jsonObject.toString().getBytes());
			os.flush();
			// Closing the stream commits the response. This path sends a 500 without the Basic
			// authentication challenge that the superclass would add.
			os.close();
		}
		else {   // Default handling for all other authentication entry point exceptions
			super.commence(request, response, authException);
		}
	}

	public void setMongo(final GMongo mongo) {
		this.mongo = mongo;
	}

	public void setErrorService(final ErrorService errorService) {
		this.errorService = errorService;
	}
}
