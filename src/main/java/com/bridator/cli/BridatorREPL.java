/*
 * Runs the interactive loop. The constructor creates every @Command class in the commands package
 * with its no-argument constructor and keys it by its lowercased name. start then reads lines,
 * dispatches each by its first word and prints what the command returns, until the line is "quit".
 * HelpCommand reads the same map through getCommands, so getInstance must have run first.
 */
package com.bridator.cli;

import com.bridator.cli.utils.SystemWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BridatorREPL {

    private SystemWrapper system;
    private Map<String, CommandExecutor> commands;

    private static final String CMD_QUIT = "quit";

    private static BridatorREPL instance;

    public synchronized static BridatorREPL getInstance(SystemWrapper system) {
        if (instance == null) {
            instance = new BridatorREPL(system);
        }
        return instance;
    }

    private BridatorREPL(SystemWrapper system) {
        this.commands = new HashMap<>();

        Objects.requireNonNull(system);
        this.system = system;

        Collection<Class<?>> classes =
                BridatorCLI.getAnnotatedClasses(
                        Command.class,
                        "com.bridator.cli.commands");
        for (Class<?> clz : classes) {
            try {
                CommandExecutor cmd = (CommandExecutor) clz.newInstance();
                cmd.setSystemWrapper(system);
                // Keys are lowercased to match the lowercased first word, so "LS" finds "ls"; a
                // second class with the same name replaces the earlier entry.
                commands.put(clz.getAnnotation(Command.class).value().toLowerCase(), cmd);
            } catch (InstantiationException | IllegalAccessException e) {
                system.println("Failed to instantiate command " + clz.getName());
            }
        }
    }

    public void start() {

        system.println("Type \"help\" for commands.");

        while (true) {
            String command = prompt().trim();
            if (command.length() == 0) { continue; }
            String firstWord = command.split(" ")[0].toLowerCase();

            // Only the whole line "quit", in any case, ends the loop; "quit now" falls through to
            // the syntax error because no command is named quit.
            if (command.equalsIgnoreCase(CMD_QUIT)) { return; }

            if (commands.containsKey(firstWord)) {
                CommandExecutor cmd = commands.get(firstWord);
                // Splitting on single spaces keeps empty tokens between repeated spaces: "ls
                // --env" gives the arguments "" and "--env", so commands see an empty argument.
                String[] arr = command.split(" ");
                String[] args = new String[arr.length-1];
                System.arraycopy(arr, 1, args, 0, arr.length-1);
                // -h counts only as the first argument; anywhere else it is passed to the command.
                if (args.length > 0 && args[0].equals("-h")) {
                    system.println("Usage: " + firstWord + " " + cmd.getCommandSynopsis());
                    continue;
                }
                else {
                    try {
                        List<String> argList = new ArrayList<>();
                        for (String arg : args) { argList.add(arg); }
                        system.println(cmd.execute(argList));
                    } catch (IllegalArgumentException e) {
                        system.println("Syntax error. Type \"help " + firstWord +
                                "\" for detailed usage.");
                        printUsage(firstWord);
                    } catch (Exception e) {
                        e.printStackTrace(system.out());
                    }
                    continue;
                }
            }

            system.println("Syntax error. Type \"help\" for commands.");

        }

    }

    protected String prompt() {
        return system.readLine("bridator> ");
    }

    public static Map<String, CommandExecutor> getCommands() {
        return instance.commands;
    }

    private void printUsage(String command) {
        CommandExecutor cmd = commands.get(command);
        system.println("Usage: " + command + " " + cmd.getCommandSynopsis());
    }

    public static void destroy() {
        instance = null;
    }

}
