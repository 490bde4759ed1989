/*
 * Runs VaultConverter.main end to end: each test writes a vault.ini into a JUnit temporary folder,
 * passes command-line arguments, and checks the SQL and messages produced. Standard output and
 * error are swapped for in-memory buffers before each test and restored after, so assertions see
 * exactly what main printed. Expected timestamps use the current year, because the input supplies
 * only month, day, hour and minute.
 */
package de.qualetix.vaultconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Year;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs VaultConverter.main as a user does, with standard output and error captured.
 */
public class VaultConverterTest
{
    private static final String COLUMNS = " (playerid, playername, xp, race, skill1, skill2, skill3, skill4, time) VALUES ";
    /**
     * Tokens are key, id, xp, race, four skills, name, one token the output leaves out, then
     * month, day, hour and minute; in accepted lines the key is the id, an underscore and the
     * race.
     */
    private static final String LINE = "STEAM_0:1:5_3 STEAM_0:1:5 1200 3 1 2 3 0 Bob x 12 24 23 59\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The real streams are kept so restore can put them back.
     */
    private final PrintStream systemOut = System.out;
    private final PrintStream systemErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void capture()
    {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore()
    {
        // Without this, later tests and JUnit itself would write into this test's buffers.
        System.setOut(systemOut);
        System.setErr(systemErr);
    }

    /**
     * TemporaryFolder.newFile fails if the file already exists, so each test can call this only
     * once.
     */
    private String vault(String content) throws IOException
    {
        File file = folder.newFile("vault.ini");
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void convertsIntoTableAndOutputFile() throws IOException
    {
        File sql = new File(folder.getRoot(), "vault.sql");
        // Arguments are input, table name and output file, in that order.
        VaultConverter.main(new String[] {vault(LINE), "players", sql.getPath()});

        assertEquals("INSERT INTO players" + COLUMNS + "('STEAM_0:1:5', 'Bob', '1200', '3', '1', '2', '3', '0', '"
                + Year.now() + "-12-24 23:59:00');\n", new String(Files.readAllBytes(sql.toPath()), "UTF-8"));
        // With an output file, standard output stays empty and the summary on standard error
        // counts converted lines out of all lines.
        assertEquals("", out.toString());
        assertEquals("Converted 1/1 lines.\n", err.toString());
    }

    @Test
    public void convertsValidLinesToStandardOutputAndSkipsTheRest() throws IOException
    {
        VaultConverter.main(new String[] {vault("; comment\n"
                + "   ;indented comment\n"
                + "\n"
                + "1_2 1 0 2 0 0 0 0 Ann 0 1 2 3\n"
                + "1_3 1 0 2 0 0 0 0 Ann 0 1 2 3 4\n"
                + "7_1 7 50 1 4 3 2 1 Big\t\tO'Neil  \\o/ unread 3 7 9 5\n")});

        // Tabs and repeated spaces in the name collapse to one space, the quote and backslash are
        // escaped with backslashes, and time fields are not zero-padded (3 7 9 5 becomes 3-7
        // 9:5:00).
        assertEquals("INSERT INTO war3users" + COLUMNS + "('7', 'Big O\\'Neil \\\\o/', '50', '1', '4', '3', '2', '1', '"
                + Year.now() + "-3-7 9:5:00');\n", out.toString());
        // Line numbers and the total of 6 count every line, including comments and the blank line.
        assertEquals("Ignored comment line 1\n"
                + "Ignored comment line 2\n"
                + "Ignored short line 3: \n"
                + "Ignored short line 4: 1_2 1 0 2 0 0 0 0 Ann 0 1 2 3\n"
                + "Ignored line with incorrect key 5: 1_3 1 0 2 0 0 0 0 Ann 0 1 2 3 4\n"
                + "Converted 1/6 lines.\n", err.toString());
    }

    @Test
    public void helpPrintsUsage()
    {
        // Arguments after --help are ignored.
        VaultConverter.main(new String[] {"--help", "ignored.ini"});

        assertEquals("Usage:\n"
                + "java -jar converter.jar [vault.ini [tablename [vault.sql]]]\n"
                + "  vault.ini    input file, defaults to vault.ini\n"
                + "  tablename    table name for sql inserts, defaults to war3users\n"
                + "  vault.sql    output file for generated sql, defaults to standard out\n", out.toString());
        assertEquals("", err.toString());
    }

    @Test
    public void missingInputPrintsStackTrace()
    {
        // The assertions run only because main returns normally after printing the stack trace.
        VaultConverter.main(new String[] {new File(folder.getRoot(), "missing.ini").getPath()});

        assertEquals("", out.toString());
        assertTrue(err.toString(), err.toString().startsWith("java.io.FileNotFoundException: "));
        assertTrue(err.toString(), err.toString().contains("\tat de.qualetix.vaultconverter.VaultConverter.main("));
    }
}
