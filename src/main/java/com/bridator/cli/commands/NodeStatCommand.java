/*
 * Hidden command that fetches this node's status from /r/status and prints it as a one-row table,
 * or prints the server's error when errMsg is present.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;

import javax.json.JsonObject;

@Command(value="nodestat", hidden=true)
public class NodeStatCommand implements CommandExecutor {

    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {

        JsonObject node = system.httpGet("/r/status", null, JsonObject.class);

        if (node.getString("errMsg", null) != null) {
            return PrintUtil.catchError(node, null);
        }

        String id = node.getString("id");
        String status = "ACTIVE";
        // A status field of "true" shows IDLE and any other value shows ACTIVE, so "false" prints
        // ACTIVE.
        if (node.getString("status").equals("true")) { status = "IDLE"; }

        StringBuffer sb = new StringBuffer();
        sb.append("\nNodes:\n");
        sb.append("ID\n");
        sb.append("----------------------------------------------------------------------------------\n");
        sb.append(id + " - " + status + "\n");
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public String getCommandSynopsis() {
        // Synopsis and details are empty, so "nodestat -h" prints just "Usage: nodestat " and
        // "help nodestat" shows no details.
        return "";
    }

    @Override
    public String getCommandDetails() {
        return "";
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }

}
