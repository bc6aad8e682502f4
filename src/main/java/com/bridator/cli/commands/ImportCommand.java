/*
 * Uploads a file as a new application. Flags are checked and stripped from the argument list, and
 * the one remaining argument names the file. The file's stream and the form fields are posted as
 * multipart to /r/applications, and on success the result is the new application's id and name as
 * "id (name)".
 */
package com.bridator.cli.commands;

import com.bridator.cli.Command;
import com.bridator.cli.CommandExecutor;
import com.bridator.cli.utils.SystemWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.json.JsonObject;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@Command(value="import")
public class ImportCommand implements CommandExecutor {

    private static final List<String> VALID_ARGS = new ArrayList<>();
    static {
        VALID_ARGS.add("--obj");
        VALID_ARGS.add("-o");
    }

    private SystemWrapper system;

    @Override
    public String execute(List<String> args) throws Exception {

        // Any argument starting with "-" that is not -o or --obj is rejected before the form is
        // built.
        for (String arg : args) {
            if (arg.startsWith("-") && !VALID_ARGS.contains(arg)) {
                throw new IllegalArgumentException();
            }
        }

        FormDataMultiPart form = new FormDataMultiPart();

        // Removes the flags from the caller's own list, so only positional arguments remain;
        // "import -o app.obj" leaves ["app.obj"] with isObject set.
        Iterator<String> iter = args.iterator();
        while (iter.hasNext()) {
            String arg = iter.next();
            if (arg.equals("--obj") || arg.equals("-o")) {
                form.field("isObject", "true");
                iter.remove();
            }
        }

        // A missing file name or several file names are a syntax error; the form is closed before
        // throwing.
        if (args.size() != 1) {
            form.close();
            throw new IllegalArgumentException();
        }

        File file = new File(args.get(0));
        try {

            InputStream in = new FileInputStream(file);
            form.bodyPart(new FormDataBodyPart("file",
                    in,
                    MediaType.MULTIPART_FORM_DATA_TYPE));
            // fileName holds only the last path segment: "build/app.obj" sends "app.obj".
            form.field("fileName", file.getName());

        } catch (FileNotFoundException e) {
            form.close();
            return "File not found: " + args.get(0);
        }

        JsonObject app = system.httpPost("/r/applications",
                form,
                JsonObject.class);
        // The success text is built from the response before catchError decides whether to return
        // it or the error.
        return PrintUtil.catchError(app,
                app.getString("id", null)
                    + " ("
                    + app.getString("name", null)
                    + ")");

    }

    @Override
    public String getCommandSynopsis() {
        return "<flags> filename";
    }

    @Override
    public String getCommandDetails() {
        StringBuffer sb = new StringBuffer();
        sb.append("Imports an application source file into bridaTor. The file extension is used to determine\n");
        sb.append("which compiler to use. Alternatively, a precompiled application in object form may be\n");
        sb.append("imported.\n\n");
        sb.append("FLAGS:\n");
        sb.append("  -o,--obj   Object format. Skip compilation step.\n");
        return sb.toString();
    }

    @Override
    public void setSystemWrapper(SystemWrapper w) { system = w; }

}
