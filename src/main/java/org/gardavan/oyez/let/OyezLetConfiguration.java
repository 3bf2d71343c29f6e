package org.gardavan.oyez.let;

import java.util.Properties;

import org.gardavan.pluginx.jg.JarGateConfiguration;
import org.gardavan.wangee.conf.GeeLetConfiguration;

/**
 * Settings for an oyez let on top of GeeLetConfiguration. Only setWorkDir alters its input; every
 * other setter stores the value unchecked.
 */
public class OyezLetConfiguration extends GeeLetConfiguration {

    /**
     * Fixed at compile time: unlike pythonInteractionPort, this port has no setter.
     */
    public static final int SHELL_SERVER_PORT = 32569;
    protected String workDir;
    protected JarGateConfiguration jarGateConfiguration;
    /**
     * Both pattern arrays are kept and returned by reference, so a caller's changes to the array
     * are seen here.
     */
    protected String[] parentFirstPatterns;
    protected String[] parentFirstExcludePatterns;
    /**
     * The instance counts are 0 until set, and their setters accept any int, including negatives.
     */
    protected int engineInstances;
    protected int streamEngineInstances;
    protected int jobCtrlEngineInstances;
    protected int debuggableEngineInstances;
    protected Properties envProperties;
    /**
     * Stays 25333 unless setPythonInteractionPort is called.
     */
    protected int pythonInteractionPort = 25333;

    /**
     * @return the workDir
     */
    public String getWorkDir() {
        return workDir;
    }

    /**
     * @param workDir the workDir to set
     */
    public void setWorkDir(String workDir) {
        // The value must be non-null and non-empty, or charAt fails. Adding the trailing slash
        // lets callers append file names directly: "/data/oyez" becomes "/data/oyez/", and
        // "/data/oyez/" is kept as is.
        if (workDir.charAt(workDir.length() - 1) != '/') {
            workDir = workDir + '/';
        }
        this.workDir = workDir;
    }

    /**
     * @return the jarGateConfiguration
     */
    public JarGateConfiguration getJarGateConfiguration() {
        return jarGateConfiguration;
    }

    /**
     * @param jarGateConfiguration the jarGateConfiguration to set
     */
    public void setJarGateConfiguration(JarGateConfiguration jarGateConfiguration) {
        this.jarGateConfiguration = jarGateConfiguration;
    }

    /**
     * @return the parentFirstPatterns
     */
    public String[] getParentFirstPatterns() {
        return parentFirstPatterns;
    }

    /**
     * @param parentFirstPatterns the parentFirstPatterns to set
     */
    public void setParentFirstPatterns(String[] parentFirstPatterns) {
        this.parentFirstPatterns = parentFirstPatterns;
    }

    /**
     * @return the parentFirstExcludePatterns
     */
    public String[] getParentFirstExcludePatterns() {
        return parentFirstExcludePatterns;
    }

    /**
     * @param parentFirstExcludePatterns the parentFirstExcludePatterns to set
     */
    public void setParentFirstExcludePatterns(
            String[] parentFirstExcludePatterns) {
        this.parentFirstExcludePatterns = parentFirstExcludePatterns;
    }

    /**
     * @return the engineInstances
     */
    public int getEngineInstances() {
        return engineInstances;
    }

    /**
     * @param engineInstances the engineInstances to set
     */
    public void setEngineInstances(int engineInstances) {
        this.engineInstances = engineInstances;
    }

    /**
     * @return the streamEngineInstances
     */
    public int getStreamEngineInstances() {
        return streamEngineInstances;
    }

    /**
     * @param streamEngineInstances the streamEngineInstances to set
     */
    public void setStreamEngineInstances(int streamEngineInstances) {
        this.streamEngineInstances = streamEngineInstances;
    }

    /**
     * @return the jobCtrlEngineInstances
     */
    public int getJobCtrlEngineInstances() {
        return jobCtrlEngineInstances;
    }

    /**
     * @param jobCtrlEngineInstances the jobCtrlEngineInstances to set
     */
    public void setJobCtrlEngineInstances(int jobCtrlEngineInstances) {
        this.jobCtrlEngineInstances = jobCtrlEngineInstances;
    }

    /**
     * @return the debuggableEngineInstances
     */
    public int getDebuggableEngineInstances() {
        return debuggableEngineInstances;
    }

    /**
     * @param debuggableEngineInstances the debuggableEngineInstances to set
     */
    public void setDebuggableEngineInstances(int debuggableEngineInstances) {
        this.debuggableEngineInstances = debuggableEngineInstances;
    }

    /**
     * @return the envProperties
     */
    public Properties getEnvProperties() {
        return envProperties;
    }

    /**
     * @param envProperties the envProperties to set
     */
    public void setEnvProperties(Properties envProperties) {
        this.envProperties = envProperties;
    }

    public int getPythonInteractionPort() {
        return pythonInteractionPort;
    }

    public void setPythonInteractionPort(int pythonInteractionPort) {
        this.pythonInteractionPort = pythonInteractionPort;
    }

}
