/*
 * Implements "resume", which mirrors "pause". It needs exactly one UUID argument, sends a GET to
 * that instance's resume path and reports "Resumed" or the server's errMsg. The wrapper must be
 * set before execute.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;
import java.util.UUID;

import javax.json.JsonObject;

@Command("resume")
public class ResumeCommand implements CommandExecutor {
    
    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {
        if (argList.size() != 1) {
            throw new IllegalArgumentException();
        }
        String id = argList.get(0);
        
        // rejects ids that are not UUIDs
        UUID.fromString(id);
        
        JsonObject app = system.httpGet("/r/instances/" + id + "/resume", null, JsonObject.class);
        // The name is read before the error check. If it is absent, the success text shows "null"
        // as the name.
        return PrintUtil.catchError(app, "Resumed " + app.getString("name", null) + " instance " + id);
    }
    
    @Override
    public String getCommandSynopsis() {
        return "instanceId";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Resumes a paused instance. Execution threads continue, and the instance will once again\n");
        sb.append("respond to triggering events.\n");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }
}
