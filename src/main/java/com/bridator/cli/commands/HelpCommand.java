/*
 * Builds help text from the REPL's command map. With no argument it lists the names of all
 * non-hidden commands, with one argument it prints that command's details, and with more than one
 * it throws a syntax error.
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.BridatorREPL;
import com.bridator.cli.utils.SystemWrapper;

import java.util.List;
import java.util.Map;

@Command(value="help")
public class HelpCommand implements CommandExecutor {

    @Override
    public String execute(List<String> args) {
        Map<String, CommandExecutor> cmds = BridatorREPL.getCommands();
        StringBuffer sb = new StringBuffer();
        if (args.size() > 1) { throw new IllegalArgumentException(); }
        if (args.size() == 1) {
            String cmdName = args.get(0);
            // The lookup is exact while map keys are lowercase, so "help LS" reports no command
            // but "help ls" works.
            CommandExecutor cmd = cmds.get(cmdName);
            if (cmd == null) {
                sb.append("help: No command named " + cmdName + "\n");
                sb.append("Usage: help " + getCommandSynopsis());
            }
            else {
                sb.append("\nCommand: " + cmdName + "\n\n");
                sb.append(cmd.getCommandDetails() + "\n");
            }
        }
        else {
            sb.append("\nAvailable commands:\n");
            // The order follows HashMap iteration, which is unspecified; hidden commands such as q
            // and nodestat are left out.
            for (String s : cmds.keySet()) {
                CommandExecutor command = cmds.get(s);
                Command annot = command.getClass().getAnnotation(Command.class);
                if (!annot.hidden()) { sb.append("\n   " + s); }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public String getCommandSynopsis() {
        return "<command>";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Called with no args, prints a list of the available commands. Calling\n");
        sb.append("\"help\" followed by a command name prints the detailed usage information\n");
        sb.append("for that command.\n");
        sb.append("\nCalling any command followed by -h prints a synopsis\n");
        sb.append("of that command's usage.");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) {}

}
