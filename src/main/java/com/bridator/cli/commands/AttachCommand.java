/*
 * Attaches this client to an instance's output with a GET on the connect path carrying both the
 * client and instance ids. A null response counts as success and stores the id, so the connection
 * thread re-attaches after a reconnect; any other response goes to PrintUtil.catchError.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.BridatorCLI;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;
import java.util.UUID;

import javax.json.JsonObject;

@Command(value="attach")
public class AttachCommand implements CommandExecutor {

    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {
        if (argList.size() != 1) { throw new IllegalArgumentException(); }

        String id = argList.get(0);
        // Validates the id before any request; a malformed id throws IllegalArgumentException,
        // which the REPL reports as a syntax error.
        UUID instanceId = UUID.fromString(id);

        JsonObject obj =
                system.httpGet(
                        "/r/connect/"+BridatorCLI.getClientId().toString()+"/"+id,
                        null,
                        JsonObject.class);

        if (obj == null) {
            BridatorCLI.setAttachedInstanceId(instanceId);
            return "Attached to instance " + id + " - Type \"q\" to detach";
        }
        else {
            return PrintUtil.catchError(obj, null);
        }
    }

    @Override
    public String getCommandSynopsis() {
        return "instanceId";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Attaches the client to the output stream of the specified instance.\n");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }

}
