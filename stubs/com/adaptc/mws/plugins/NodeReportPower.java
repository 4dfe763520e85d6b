// Stand-in for the plugin SDK, which no registry serves: only what this project uses.
package com.adaptc.mws.plugins;

public enum NodeReportPower {
}
