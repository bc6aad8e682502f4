/*
 * Hidden "q" command that ends the current attachment: it sends the detach request for the stored
 * instance and clears it, so later reconnects no longer re-attach.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.BridatorCLI;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;

import javax.json.JsonObject;

@Command(value="q", hidden=true)
public class DetachCommand implements CommandExecutor {

    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {
        // Extra arguments, or having no current attachment, both count as bad syntax, so the REPL
        // prints its syntax error and usage.
        if (argList.size() != 0 || BridatorCLI.getAttachedInstanceId() == null) {
            throw new IllegalArgumentException();
        }

        // The response is not inspected; the stored id is cleared whatever the server returns.
        system.httpGet(
                "/r/connect/"+BridatorCLI.getClientId().toString()
                    +"/"+BridatorCLI.getAttachedInstanceId().toString()
                    +"/detach",
                null,
                JsonObject.class);

        BridatorCLI.setAttachedInstanceId(null);
        return "";
    }

    @Override
    public String getCommandSynopsis() {
        return "(only valid when attached to an instance)";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Detaches from the currently attached instance.\n");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }

}
