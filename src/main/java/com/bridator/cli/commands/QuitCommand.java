/*
 * Registers "quit" as a command whose execute does nothing and returns an empty string. It makes
 * no requests, so setSystemWrapper ignores the wrapper it is given.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;

@Command("quit")
public class QuitCommand implements CommandExecutor {
    @Override
    public String execute(List<String> args) {
        // Arguments are not checked, so "quit" followed by extra words is accepted.
        return "";
    }
    
    @Override
    public String getCommandSynopsis() {
        return "";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Quits the bridaTor shell");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {
    }

}
