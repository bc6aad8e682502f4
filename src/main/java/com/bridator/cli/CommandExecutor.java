/*
 * Each command returns the text the REPL prints and throws IllegalArgumentException for bad
 * syntax.
 */
package com.bridator.cli;

import com.bridator.cli.utils.SystemWrapper;

import java.util.List;

public interface CommandExecutor {
    String execute(List<String> args) throws Exception;
    String getCommandSynopsis();
    String getCommandDetails();
    void setSystemWrapper(SystemWrapper w);
}
