package com.privalio.database;

import java.io.File;

/** Storage on SQLite, the default: a file in the data folder. */
class SqliteStorageTest extends StorageTest {

    @Override
    String databaseConfig(File dir) {
        return "database:\n  type: sqlite\n";
    }
}
