/*
 * Gives StorageTest a throwaway MariaDB. It sets up a data directory under the test folder, starts
 * mariadbd on a free local port with grant tables skipped and an init file that creates the
 * privalio database, waits until the port accepts connections, and returns the MySQL settings that
 * point to it. stopDatabase ends the process once the plugin's server has stopped.
 */
package com.privalio.database;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Storage on MySQL, served by a MariaDB server (Debian's mariadb-server) started under target/. */
class MariaDbStorageTest extends StorageTest {

    private Process mariadb;

    @Override
    String databaseConfig(File dir) throws Exception {
        String path = dir.getAbsolutePath();
        int port;
        // Binding port 0 picks a free port, which is freed again when the socket closes and then
        // handed to mariadbd.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The same arguments go to both mariadb-install-db and mariadbd, so both use this data
        // directory and the current OS user, and --no-defaults keeps system option files out.
        List<String> args = List.of("--no-defaults", "--datadir=" + path + "/mariadb",
                "--user=" + System.getProperty("user.name"), "--innodb-log-file-size=4M");
        File log = new File(dir, "mariadb.log");
        Process install = command("/usr/bin/mariadb-install-db", args).redirectOutput(log).start();
        assertEquals(0, install.waitFor(), "mariadb-install-db failed, see " + log);
        Files.writeString(new File(dir, "init.sql").toPath(), "CREATE DATABASE privalio;");
        // With grant tables skipped, root can connect with the empty password given in the
        // returned config.
        mariadb = command("/usr/sbin/mariadbd", args, "--bind-address=127.0.0.1", "--port=" + port,
                "--socket=" + path + "/mariadb.sock", "--pid-file=" + path + "/mariadb.pid",
                "--skip-grant-tables", "--init-file=" + path + "/init.sql")
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        // Polls every 100 ms for up to 300 tries, about 30 s, and fails at once if the process has
        // exited.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 300 && mariadb.isAlive(), "mariadbd did not start, see " + log);
                Thread.sleep(100);
            }
        }
        return "database:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: " + port
                + "\n    database: privalio\n    username: root\n    password: ''\n    pool-size: 2\n";
    }

    private static ProcessBuilder command(String program, List<String> args, String... more) {
        List<String> command = new ArrayList<>(List.of(program));
        command.addAll(args);
        command.addAll(List.of(more));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    @Override
    void stopDatabase() throws Exception {
        // mariadb is still null when databaseConfig failed before the server was started.
        if (mariadb != null) {
            mariadb.destroy();
            mariadb.waitFor();
        }
    }
}
