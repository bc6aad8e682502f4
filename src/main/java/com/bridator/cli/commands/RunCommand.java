/*
 * Implements "run". It takes an application id and an optional environment id, validates both as
 * UUIDs and sends a GET to the application's run path with both ids as path segments. The reply
 * becomes "Started <name>" or the server's errMsg.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;
import java.util.UUID;

import javax.json.JsonObject;

@Command("run")
public class RunCommand implements CommandExecutor {
    
    private SystemWrapper system;
    
    @Override
    public String execute(List<String> argList) {
        
        // Accepts one or two arguments; zero or three or more throw.
        if (argList.size() < 1 || argList.size() > 2) {
            throw new IllegalArgumentException();
        }
        
        String appId = argList.get(0);
        String envId = null;
        
        if (argList.size() == 2) {
            envId = argList.get(1);
        } else {
            // With one argument, a UUID built from two zero longs fills the environment segment.
            // It prints as 36 characters, so it passes the check below.
            envId = new UUID(0, 0).toString();
        }
        
        // rejects ids that are not UUIDs
        UUID.fromString(appId);
        UUID.fromString(envId);
        
        // Both ids go into the path, e.g. app A and env E give "/r/applications/A/run/E".
        JsonObject app = system.httpGet("/r/applications/" + appId + "/run/" + envId, null, JsonObject.class);
        return PrintUtil.catchError(app, "Started " + app.getString("name", null));
    }
    
    @Override
    public String getCommandSynopsis() {
        return "applicationId <environmentId>";
    }
    
    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Launches a new instance of an application. If an environment id is provided, the instance\n");
        sb.append("will be launched in that environment. Otherwise, the default environment will be used.\n");
        return sb.toString();
    }
    
    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }
}
