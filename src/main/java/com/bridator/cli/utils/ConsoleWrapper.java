package com.bridator.cli.utils;

public interface ConsoleWrapper {

    /**
     * Shows prompt and returns one input line. It has the same signature as
     * SystemWrapper.readLine.
     */
    public String readLine(String prompt);
}
