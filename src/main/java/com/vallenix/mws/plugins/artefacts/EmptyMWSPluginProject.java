/*
 * Has no members; the private MWSPluginProject constructor wraps it to build default projects.
 */
package com.vallenix.mws.plugins.artefacts;

public class EmptyMWSPluginProject {
}
