/*
 * Prints tables of environments and applications fetched from /r/environments and /r/applications;
 * --env or --app selects one section, and giving both or neither selects both.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

@Command(value="ls")
public class ListCommand implements CommandExecutor {

    private static final List<String> VALID_ARGS = new ArrayList<>();
    static {
        VALID_ARGS.add("--env");
        VALID_ARGS.add("--app");
    }

    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {
        for (String arg : argList) {
            // Every argument must be one of the two flags, so a stray token, such as the empty
            // string a double space produces, is a syntax error.
            if (!VALID_ARGS.contains(arg)) { throw new IllegalArgumentException(); }
        }

        // With no flags both are added to the caller's list so both sections print; "ls --app"
        // prints only applications.
        if (argList.size() == 0) { argList.addAll(VALID_ARGS); }

        StringBuffer sb = new StringBuffer();

        if (argList.contains("--env")) {
            List<JsonObject> envs =
                    system.httpGet("/r/environments", null, JsonArray.class)
                        .getValuesAs(JsonObject.class);
            sb.append("\nEnvironments:\n");
            sb.append("ID                                       NAME\n");
            sb.append("----------------------------------------------------------\n");
            // The default environment row is always printed first and is not part of the server's
            // list.
            sb.append("N/A                                    * <default>\n");
            for (JsonObject env : envs) {
                // Each row is the id, five spaces, then the name; getString without a default
                // throws if either field is missing.
                sb.append(env.getString("id") + "     " + env.getString("name") + "\n");
            }
            sb.append("\n");
        }

        if (argList.contains("--app")) {
            List<JsonObject> apps =
                    system.httpGet("/r/applications", null, JsonArray.class)
                            .getValuesAs(JsonObject.class);
            sb.append("Applications:\n");
            sb.append("ID                                       NAME\n");
            sb.append("----------------------------------------------------------\n");
            // Only the applications section has an explicit empty marker; an empty environment
            // list still shows the default row.
            if (apps.size() == 0) {
                sb.append(" <none>\n");
            }
            for (JsonObject app : apps) {
                sb.append(app.getString("id") + "     " + app.getString("name") + "\n");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String getCommandSynopsis() {
        return "<flags>";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Prints the list of available environments and applications.\n\n");
        sb.append("FLAGS:\n");
        sb.append("  --env      Show only the environments\n");
        sb.append("  --app      Show only the applications\n");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) { system = w; }

}
