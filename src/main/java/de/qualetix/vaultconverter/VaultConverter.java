/*
 * Turns each data line of a whitespace-separated ini-style file into one SQL INSERT statement for
 * a named table, writing the statements to a print stream and all diagnostics to standard error.
 * main picks the input file, table name and output target from up to three positional arguments
 * and hands them to convert, which reads line by line, splits each line with columns, joins the
 * name tokens with merge and wraps every value with quote. Skipped lines are reported
 * individually, and a final count compares converted lines with all lines read.
 */
package de.qualetix.vaultconverter;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Converts a vault.ini file into SQL insert statements.
 */
public class VaultConverter
{
    /**
     * Main.
     * Usage:
     * java (-jar converter.jar) [vault.ini [tablename [vault.sql]]]
     * vault.ini    input file, defaults to vault.ini
     * tablename    table name for sql inserts, defaults to war3users
     * vault.sql    output file for generated sql, defaults to standard out
     */
    public static void main(String args[])
    {
        VaultConverter converter = new VaultConverter();
        try
        {
            String filename = "./vault.ini";
            String tablename = "war3users";
            PrintStream out = System.out;

            // --help is only recognised as the first argument; anywhere else it would be taken as
            // a file or table name.
            if ((args.length > 0) && "--help".equals(args[0]))
            {
                System.out.println("Usage:");
                System.out.println("java -jar converter.jar [vault.ini [tablename [vault.sql]]]");
                System.out.println("  vault.ini    input file, defaults to vault.ini");
                System.out.println("  tablename    table name for sql inserts, defaults to war3users");
                System.out.println("  vault.sql    output file for generated sql, defaults to standard out");
            }
            else
            {
                if (args.length >= 1)
                {
                    filename = args[0];
                }
                if (args.length >= 2)
                {
                    tablename = args[1];
                }
                if (args.length >= 3)
                {
                    // Naming an output file replaces standard out, and the file is truncated
                    // rather than appended to.
                    out = new PrintStream(new FileOutputStream(args[2]));
                }

                converter.convert(new FileReader(filename), tablename, out);
            }
        }
        catch (IOException fex)
        {
            // A missing input file or an unwritable output file ends up here, so the failure is
            // printed and no statements are produced.
            fex.printStackTrace(System.err);
        }
    }

    /**
     * Convert vault.ini to sqls.
     */
    public void convert(Reader vault, String tablename, PrintStream out) throws IOException
    {
        assert vault != null: "Precondition: vault != null";
        assert out != null: "Precondition: out != null";

        // Get current time
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Only the current year is used, because the input lines carry month, day, hour and minute
        // but no year.
        int year = calendar.get(Calendar.YEAR);

        int lines = 0;
        int converted = 0;

        // Read vault.ini
        String line;
        LineNumberReader reader = new LineNumberReader(vault);
        while ((line = reader.readLine()) != null)
        {
            // Counted before any filtering, so the final summary's total includes comment, short
            // and rejected lines.
            lines++;
            line = line.trim();

            // Ignore comments
            if (line.startsWith(";"))
            {
                // After readLine, getLineNumber is the 1-based number of the line just read.
                System.err.println("Ignored comment line " + reader.getLineNumber());
                continue;
            }

            String[] columns = columns(line);
            // Ignoring short lines
            int length = columns.length;
            // Fourteen is the smallest count for which merge's end (length - 6) reaches its start
            // of 8; a blank line gives zero columns and is dropped here as well.
            if (length < 14)
            {
                System.err.println("Ignored short line " + reader.getLineNumber() + ": " + line);
                continue;
            }

            // Extract data fields
            String key = columns[0];
            String id = columns[1];
            String xp = columns[2];
            String race = columns[3];
            String skill1 = columns[4];
            String skill2 = columns[5];
            String skill3 = columns[6];
            String skill4 = columns[7];
            // The name is everything between the eight leading fields and the last six columns, so
            // it may contain spaces: with 15 columns it is columns 8 and 9 joined by one space.
            // The column at length - 5 is not read into any field.
            String name = merge(columns, 8, length - 6);
            String month = columns[length - 4];
            String day = columns[length - 3];
            String hour = columns[length - 2];
            String minute = columns[length - 1];

            // Ignoring lines with wrong definitions
            if (!key.equals(id + "_" + race))
            {
                System.err.println("Ignored line with incorrect key " + reader.getLineNumber() + ": " + line);
                continue;
            }

            // Generate insert
            StringBuffer result = new StringBuffer(256);
            result.append("INSERT INTO ");
            result.append(tablename);
            result.append(" (playerid, playername, xp, race, skill1, skill2, skill3, skill4, time) VALUES (");
            quote(result, id);
            result.append(", ");
            quote(result, name);
            result.append(", ");
            quote(result, xp);
            result.append(", ");
            quote(result, race);
            result.append(", ");
            quote(result, skill1);
            result.append(", ");
            quote(result, skill2);
            result.append(", ");
            quote(result, skill3);
            result.append(", ");
            quote(result, skill4);
            result.append(", ");
            // Month, day, hour and minute are copied as written with seconds fixed at 00, so 3, 7,
            // 9 and 5 give year-3-7 9:5:00 without zero padding.
            quote(result, year + "-" + month + "-" + day + " " + hour + ":" + minute + ":00");
            result.append(");");

            out.println(result.toString());
            converted++;
        }

        System.err.println("Converted " + converted + "/" + lines + " lines.");
    }

    /**
     * Split line by spaces and tabulator.
     */
    public String[] columns(String line)
    {
        assert line != null: "Precondition: line != null";

        // Runs of spaces or tabs count as one separator and produce no empty tokens.
        StringTokenizer tokenizer = new StringTokenizer(line, " \t");

        // Create columns array from string tokens
        String[] result = new String[tokenizer.countTokens()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = tokenizer.nextToken().trim();
        }

        assert result != null: "Postcondition: result != null";
        return result;
    }

    /**
     * Build string from columns.
     */
    public String merge(String[] columns, int start, int end)
    {
        assert columns != null: "Precondition: columns != null";
        assert end >= start: "Precondition: end >= start";

        StringBuffer result = new StringBuffer(100);

        // Both bounds are inclusive, and each token is followed by one space.
        for (int i = start; i <= end; i++)
        {
            result.append(columns[i]);
            result.append(" ");
        }
        // Drops the final trailing space; the end >= start precondition guarantees at least one
        // token was appended, so the length never becomes negative.
        result.setLength(result.length() - 1);

        return result.toString();
    }

    /**
     * Quote String (append '...').
     */
    public void quote(StringBuffer buffer, String string)
    {
        assert buffer != null: "Precondition: buffer != null";
        assert string != null: "Precondition: string != null";

        buffer.append("'");
        // Escape backslashes first so a trailing backslash cannot escape the closing quote
        buffer.append(string.replace("\\", "\\\\").replace("'", "\\'"));
        buffer.append("'");
    }
}
