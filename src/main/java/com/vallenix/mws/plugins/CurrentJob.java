/*
 * Mutable snapshot of a job as reported to the plugin layer. Scalar fields start null and are only
 * exposed through getters, while the environment map, flag list, node and partition lists,
 * requirements list and plugin ID list start empty. Each getter returns the field itself, so
 * adding to a returned collection changes this object.
 */
package com.vallenix.mws.plugins;

import com.adaptc.mws.plugins.JobReportFlag;
import com.adaptc.mws.plugins.JobReportRequirementsList;
import com.adaptc.mws.plugins.JobReportState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentJob {
	private String name;
	private String customName;
	private JobReportState state;
	/**
	 * The Date fields here are mutable objects returned without copying, so changing one through
	 * its getter changes this record.
	 */
	private Date timestamp;
	// Flag used to indicate whether or not the report was created on a slave tier
	private Boolean slaveReport;
	private String account;
	private String commandLineArguments;
	private String extension;
	private Date completedDate;
	private Date deadlineDate;
	private Map<String, String> environmentVariables = new HashMap<String, String>();
	private String standardErrorFilePath;
	private String commandFile;
	/**
	 * Boxed so that an unset value is null rather than being confused with a completion code of 0.
	 */
	private Integer completionCode;
	private List<JobReportFlag> flags = new ArrayList<JobReportFlag>();
	private String group;
	private List<String> nodesRequested = new ArrayList<String>();
	private String standardInputFilePath;
	private String initialWorkingDirectory;
	/**
	 * Starts as an empty JobReportRequirementsList rather than null, so getRequirements returns a
	 * usable list on a fresh object.
	 */
	private JobReportRequirementsList requirements = new JobReportRequirementsList();
	private String standardOutputFilePath;
	private List<String> partitionAccessList = new ArrayList<String>();
	private Long systemPriority;
	private String qos;
	private Date submitDate;
	private String reservationRequested;
	private Date earliestStartDate;
	private Date startDate;
	/**
	 * Like duration and systemPriority, a boxed Long: null until set, so arithmetic on it needs a
	 * null check first.
	 */
	private Long durationSuspended;
	private String user;
	private Long duration;
	/**
	 * IDs of the plugins that reported this job; starts empty, and a repeated ID is not rejected
	 * since this is a List.
	 */
	private List<String> reportingPluginIds = new ArrayList<String>();

	/*-- GETTERS --*/

	public String getName(){
		return name;
	}

	public String getCustomName() {
		return customName;
	}

	public JobReportState getState() {
		return state;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * May return null; unboxing it in a condition such as if (job.getSlaveReport()) then throws
	 * NullPointerException.
	 */
	public Boolean getSlaveReport() {
		return slaveReport;
	}
	
	public String getAccount() {
		return account;
	}

	public String getCommandLineArguments() {
		return commandLineArguments;
	}

	public String getExtension() {
		return extension;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	public Date getDeadlineDate() {
		return deadlineDate;
	}

	public Map<String, String> getEnvironmentVariables() {
		return environmentVariables;
	}

	public String getStandardErrorFilePath() {
		return standardErrorFilePath;
	}

	public String getCommandFile() {
		return commandFile;
	}

	public Integer getCompletionCode() {
		return completionCode;
	}

	public List<JobReportFlag> getFlags() {
		return flags;
	}

	public String getGroup() {
		return group;
	}

	public List<String> getNodesRequested() {
		return nodesRequested;
	}

	public String getStandardInputFilePath() {
		return standardInputFilePath;
	}

	public String getInitialWorkingDirectory() {
		return initialWorkingDirectory;
	}

	public JobReportRequirementsList getRequirements() {
		return requirements;
	}

	public String getStandardOutputFilePath() {
		return standardOutputFilePath;
	}

	public List<String> getPartitionAccessList() {
		return partitionAccessList;
	}

	public Long getSystemPriority() {
		return systemPriority;
	}

	public String getQos() {
		return qos;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public String getReservationRequested() {
		return reservationRequested;
	}

	public Date getEarliestStartDate() {
		return earliestStartDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Long getDurationSuspended() {
		return durationSuspended;
	}

	public String getUser() {
		return user;
	}
	
	public Long getDuration() {
		return duration;
	}

	public List<String> getReportingPluginIds() {
		return reportingPluginIds;
	}
}
