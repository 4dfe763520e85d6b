/*
 * Mutable record of a virtual machine's reported state: unlike CurrentNode it adds a host field
 * but has no features, partition, messages, sub-state, architecture, request ID, time-to-live, ACL
 * rules or attributes. Scalar fields start null and the five containers start empty; getters
 * return them directly.
 */
package com.vallenix.mws.plugins;

import com.adaptc.mws.plugins.NodeReportPower;
import com.adaptc.mws.plugins.NodeReportState;
import com.adaptc.mws.plugins.ReportResourceMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Just a simpler (less data) node report
public class CurrentVirtualMachine {
	private String name;
	private NodeReportState state;
	private NodeReportPower power;
	private Date timestamp;
	private Boolean slaveReport; // Flag used to indicate whether or not the report was created on a slave tier
	private String image;
	/**
	 * Stored as a plain String name, not a reference to a host object.
	 */
	private String host;
	private String ipAddress;
	/**
	 * Boxed Boolean, so null until set rather than false.
	 */
	private Boolean migrationDisabled;

	private ReportResourceMap resources = new ReportResourceMap();
	private List<String> imagesAvailable = new ArrayList<String>(); // A list of available images
	/**
	 * Metric name to boxed Double; a HashMap, so values may be null and order is undefined.
	 */
	private Map<String, Double> metrics = new HashMap<String, Double>();
	private Map<String, String> variables = new HashMap<String, String>();
	private List<String> reportingPluginIds = new ArrayList<String>();

	/*-- GETTERS --*/

	public String getName() {
		return name;
	}

	public NodeReportState getState() {
		return state;
	}

	public NodeReportPower getPower() {
		return power;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Boolean getSlaveReport() {
		return slaveReport;
	}

	public String getImage() {
		return image;
	}

	public String getHost() {
		return host;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Boolean getMigrationDisabled() {
		return migrationDisabled;
	}

	public ReportResourceMap getResources() {
		return resources;
	}

	public List<String> getImagesAvailable() {
		return imagesAvailable;
	}

	public Map<String, Double> getMetrics() {
		return metrics;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public List<String> getReportingPluginIds() {
		return reportingPluginIds;
	}
}
