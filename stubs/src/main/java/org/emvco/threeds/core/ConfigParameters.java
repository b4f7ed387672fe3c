// Stand-in for the device-side 3DS SDK: parameters by group and name, plus directory servers.
package org.emvco.threeds.core;

import java.util.*;
import org.emvco.threeds.core.exceptions.InvalidInputException;

public class ConfigParameters {
    private static final String DEFAULT_GROUP = "default";
    private final Map<String, Map<String, String>> groups = new HashMap<>();
    private final List<DirectoryServer> directoryServers = new ArrayList<>();

    public void addParam(String group, String paramName, String paramValue) {
        checkName(paramName);
        groups.computeIfAbsent(groupKey(group), g -> new HashMap<>()).put(paramName, paramValue);
    }

    public String getParamValue(String group, String paramName) {
        return find(group, paramName).get(paramName);
    }

    public String removeParam(String group, String paramName) {
        return find(group, paramName).remove(paramName);
    }

    public void addDirectoryServer(DirectoryServer directoryServer) { directoryServers.add(directoryServer); }

    public List<DirectoryServer> getDirectoryServers() { return Collections.unmodifiableList(directoryServers); }

    private Map<String, String> find(String group, String paramName) {
        checkName(paramName);
        Map<String, String> params = groups.get(groupKey(group));
        if (params == null || !params.containsKey(paramName)) {
            throw new InvalidInputException("No parameter " + paramName + " in group " + groupKey(group), null);
        }
        return params;
    }

    private static String groupKey(String group) { return group == null ? DEFAULT_GROUP : group; }

    private static void checkName(String paramName) {
        if (paramName == null || paramName.isEmpty()) throw new InvalidInputException("Empty parameter name", null);
    }
}
