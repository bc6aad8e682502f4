/*
 * Implements the shell's "pause" command. It takes exactly one argument, checks that it parses as
 * a UUID, sends a GET to that instance's pause path and turns the JSON reply into a one-line
 * message. setSystemWrapper must be called before execute, because the request goes through that
 * wrapper.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;
import java.util.UUID;

import javax.json.JsonObject;

@Command("pause")
public class PauseCommand implements CommandExecutor {
    
    private SystemWrapper system;
    
    @Override
    public String execute(List<String> argList) {
        // A missing or extra argument throws the same exception type as a malformed id, so callers
        // see one failure kind for bad input.
        if (argList.size() != 1) {
            throw new IllegalArgumentException();
        }
        String id = argList.get(0);
        
        // rejects ids that are not UUIDs
        UUID.fromString(id);
        
        JsonObject app = system.httpGet("/r/instances/" + id + "/pause", null, JsonObject.class);
        // An errMsg in the reply replaces the message. A missing name prints as the text "null".
        return PrintUtil.catchError(app, "Paused " + app.getString("name", null) + " instance " + id);
    }
    
    @Override
    public String getCommandSynopsis() {
        return "instanceId";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Pauses an application instance. All execution threads are suspended. The instance will\n");
        sb.append("not respond to any triggering events. The instance may be resumed with the \"resume\"\n");
        sb.append("command.\n");
        return sb.toString();
    }
    
    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }
}
