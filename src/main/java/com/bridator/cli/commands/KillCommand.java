/*
 * Kills an instance by id with a GET on its kill path. It reports the application name from the
 * response, or the error through PrintUtil.catchError.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;
import java.util.UUID;

import javax.json.JsonObject;

@Command(value="kill")
public class KillCommand implements CommandExecutor {

    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {
        if (argList.size() != 1) { throw new IllegalArgumentException(); }

        String id = argList.get(0);
        // Called only to validate the id; a malformed id throws IllegalArgumentException, which
        // the REPL reports as a syntax error.
        UUID.fromString(id);

        JsonObject app = system.httpGet(
                "/r/instances/"+id+"/kill",
                null,
                JsonObject.class);

        // The message is built before catchError runs, so it reads "name" from whatever object
        // came back.
        return PrintUtil.catchError(app,
                "Killed "
                    + app.getString("name", null)
                    + " instance "
                    + id);
    }

    @Override
    public String getCommandSynopsis() {
        return "instanceId";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Kills an instance and purges all its data.\n");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }

}
