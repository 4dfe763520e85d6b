/*
 * Mutable snapshot of a node's reported state. Scalar fields start null, while resources, metrics,
 * features, messages, variables, ACL rules, available images, attributes and plugin IDs start as
 * empty containers. Getters hand back the stored objects themselves, so callers fill or read them
 * in place.
 */
package com.vallenix.mws.plugins;

import com.adaptc.mws.plugins.AclReportRule;
import com.adaptc.mws.plugins.NodeReportPower;
import com.adaptc.mws.plugins.NodeReportState;
import com.adaptc.mws.plugins.ReportAttributeMap;
import com.adaptc.mws.plugins.ReportResourceMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentNode {
	private String name;
	private Date timestamp;
	// Flag used to indicate whether or not the report was created on a slave tier
	private Boolean slaveReport;
	/**
	 * ReportResourceMap and ReportAttributeMap are created empty for each instance, so two nodes
	 * never share one.
	 */
	private ReportResourceMap resources = new ReportResourceMap();
	/**
	 * Metric name to numeric value; values are boxed Doubles in a HashMap, so a key may map to
	 * null.
	 */
	private Map<String, Double> metrics = new HashMap<String, Double>();
	private List<String> features = new ArrayList<String>();  // Features configured
	private String image;
	private String partition;
	private List<String> messages = new ArrayList<String>(); // Messages on the current node
	private Map<String, String> variables = new HashMap<String, String>();
	private String ipAddress;
	/**
	 * Boxed Boolean that is null until set, so getMigrationDisabled can return null.
	 */
	private Boolean migrationDisabled;
	private NodeReportPower power;
	private NodeReportState state;
	private String subState;
	private String architecture;
	private String requestId;
	/**
	 * Stored as a Date, so it marks a point in time rather than a length of time.
	 */
	private Date timeToLive;
	/**
	 * Starts empty, and duplicates are kept since this is a plain ArrayList.
	 */
	private List<AclReportRule> aclRules = new ArrayList<AclReportRule>();
	private List<String> imagesAvailable = new ArrayList<String>(); // A list of available images
	private ReportAttributeMap attributes = new ReportAttributeMap();
	/**
	 * Plugin IDs that contributed to this report; empty on a new object.
	 */
	private List<String> reportingPluginIds = new ArrayList<String>();

	/*-- GETTERS --*/

	public String getName(){
		return name;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public Boolean getSlaveReport() {
		return slaveReport;
	}

	public ReportResourceMap getResources() {
		return resources;
	}

	public Map<String, Double> getMetrics() {
		return metrics;
	}

	public List<String> getFeatures() {
		return features;
	}

	public String getImage() {
		return image;
	}

	public String getPartition() {
		return partition;
	}

	public List<String> getMessages() {
		return messages;
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public Boolean getMigrationDisabled() {
		return migrationDisabled;
	}

	public NodeReportPower getPower() {
		return power;
	}

	public NodeReportState getState() {
		return state;
	}

	public String getSubState() {
		return subState;
	}

	public String getArchitecture() {
		return architecture;
	}

	public String getRequestId() {
		return requestId;
	}

	public Date getTimeToLive() {
		return timeToLive;
	}

	public List<AclReportRule> getAclRules() {
		return aclRules;
	}

	public List<String> getImagesAvailable() {
		return imagesAvailable;
	}

	public ReportAttributeMap getAttributes() {
		return attributes;
	}

	public List<String> getReportingPluginIds() {
		return reportingPluginIds;
	}
}
