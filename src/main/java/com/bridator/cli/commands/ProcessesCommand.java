package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;

import javax.json.JsonArray;
import javax.json.JsonObject;

@Command("ps")
public class ProcessesCommand implements CommandExecutor {
    
    private SystemWrapper system;

    @Override
    public String execute(List<String> argList) {
        // getValuesAs casts each element, so every element of the reply must be a JSON object.
        List<JsonObject> instances = system.httpGet("/r/instances", null, JsonArray.class).getValuesAs(JsonObject.class);
        
        StringBuffer sb = new StringBuffer();
        sb.append("\nInstances:\n");
        sb.append("ID                                       APPLICATION\n");
        sb.append("----------------------------------------------------------------------------------\n");
        
        if (instances.size() == 0) {
            sb.append(" <none>\n");
        }
        for (JsonObject inst : instances) {
            // getString without a default throws when a key is absent or not a string, so each
            // element needs id, appId, appName and status.
            sb.append(inst.getString("id") + "     " + inst.getString("appId") + " (" + inst.getString("appName") + ") " + inst.getString("status") + "\n");
        }
        sb.append("\n");
        
        return sb.toString();
    }
    
    @Override
    public String getCommandSynopsis() {
        return "";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Lists the running processes in the current environment.\n");
        return sb.toString();
    }
    
    @Override
    public void setSystemWrapper(SystemWrapper w) {
        system = w;
    }
}
