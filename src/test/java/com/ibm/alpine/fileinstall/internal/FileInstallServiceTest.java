/*
 * Checks the static parsing rules of FileInstallService without starting a framework. The rules
 * covered are cleaning a folder name for use as a topic, reading the enabled flag, and reading the
 * folder list.
 */
package com.ibm.alpine.fileinstall.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The public rules that need no framework.
 */
public class FileInstallServiceTest {

    @Test
    public void topicSafeStringKeepsLettersDigitsSlashDashUnderscore() {
        // A null name becomes the catch-all "all".
        assertEquals("all", FileInstallService.topicSafeString(null));
        // A dot is dropped and the single trailing slash is cut, while letters, digits, "/", "-"
        // and "_" stay.
        assertEquals("mydir/x-1_b", FileInstallService.topicSafeString("my.dir/x-1_b/"));
        // Only one trailing slash is removed, so "a//" leaves "a/".
        assertEquals("a/", FileInstallService.topicSafeString("a//"));
    }

    @Test
    public void parseBooleanTakesStringAndBooleanAndElseKeepsTheDefault() {
        assertTrue(FileInstallService.parseBoolean("TRUE", false, "p"));
        // A string other than a case-insensitive "true" reads as false, not as the default, so
        // "yes" with default true gives false.
        assertFalse(FileInstallService.parseBoolean("yes", true, "p"));
        assertFalse(FileInstallService.parseBoolean(Boolean.FALSE, true, "p"));
        assertTrue(FileInstallService.parseBoolean(null, true, "p"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // A value that is neither String nor Boolean keeps the default (true here) and prints
            // a warning naming the property and its value.
            assertTrue(FileInstallService.parseBoolean(7, true, "dropin.bundles.enabled"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString()
                .contains("The property dropin.bundles.enabled has the value 7, which is not true or false"));
    }

    @Test
    public void parsePathsKeepsTheDefaultForNullAndClearsForAnotherType() {
        String[] dirs = { "a" };
        // A null value returns the very same default array, while a value of another type such as
        // 5 gives null.
        assertSame(dirs, FileInstallService.parsePaths(null, dirs, "bundle.dirs"));
        assertNull(FileInstallService.parsePaths(5, dirs, "bundle.dirs"));
    }
}
