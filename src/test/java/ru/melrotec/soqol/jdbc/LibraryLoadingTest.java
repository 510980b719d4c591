package ru.melrotec.soqol.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver loads its native library once per class loader, so each case runs in a JVM of its
 * own: main below loads the driver class as an application does and connects.
 */
class LibraryLoadingTest {

    private final Path library = Paths.get(System.getProperty("soqol.library.path"));
    private final String classPath = System.getProperty("java.class.path");

    public static void main(String[] args) throws Exception {
        try {
            Class.forName("ru.melrotec.soqol.jdbc.Driver");
        } catch (ExceptionInInitializerError e) {
            java.sql.SQLException cause = (java.sql.SQLException) e.getCause();
            System.out.println("failed " + cause.getErrorCode() + " " + cause.getMessage());
            return;
        }
        try (Connection conn = DriverManager.getConnection(args[0]);
             ResultSet rs = conn.createStatement().executeQuery("select 'loaded'")) {
            rs.next();
            System.out.println(rs.getString(1));
        }
    }

    private static String run(String cp, String... properties) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("-cp", cp, LibraryLoadingTest.class.getName(), DriverTestSupport.url()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(readAll(process), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = process.getInputStream().read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    void loadsFromEachPlace(@TempDir Path dir) throws Exception {
        assertTrue(run(classPath, "-Dsoqol.library.path=" + library).contains("loaded"));

        Path resource = dir.resolve("jni-lib/linux/" + library.getFileName());
        Files.createDirectories(resource.getParent());
        Files.copy(library, resource, StandardCopyOption.REPLACE_EXISTING);
        assertTrue(run(dir + File.pathSeparator + classPath).contains("loaded"));

        assertTrue(run(classPath, "-Djava.library.path=" + library.getParent()).contains("loaded"));
    }

    @Test
    void loadsUnderATurkishLocale() throws Exception {
        assertTrue(run(classPath, "-Dsoqol.library.path=" + library, "-Duser.language=tr", "-Duser.country=TR").contains("loaded"));
    }

    @Test
    void failsListingEveryPlaceTried() throws Exception {
        String out = run(classPath, "-Djava.library.path=" + library.getParent().resolve("none"));
        assertTrue(out.contains("failed -89999 JDBC jni library load failed."), out);
        assertTrue(out.contains("Can not read property \"soqol.library.path\""), out);
        assertTrue(out.contains("Can't find resource \"jni-lib/linux/libsoqol-jdbc-jni-1.0.so\""), out);
        assertTrue(out.contains("no soqol-jdbc-jni-1.0 in java.library.path"), out);
    }

    @Test
    void loggingSettingsAheadOnTheClassPathWriteTheLog(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("driver.log");
        String key = "ru.melrotec.soqol.jdbc.utils.logging.SOQOLHandler";
        Files.write(dir.resolve("soqol-logging.properties"), Arrays.asList(
                key + ".level=FINE", key + ".pattern=" + log.toString().replace('\\', '/'), key + ".count=1"));
        assertTrue(run(dir + File.pathSeparator + classPath, "-Dsoqol.library.path=" + library).contains("loaded"));
        String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        assertTrue(text.contains("Loading jni lib"), text);
        assertTrue(text.contains("sql: select 'loaded'"), text);
        assertTrue(text.contains("onClose ..."), text);
    }
}
