/*
 * Creates the catalogue and storage folders StubServer reads and writes catalogue entries in its
 * properties layout. start must run before entry, because entry writes under the catalogue folder
 * that start creates.
 */
package com.pririvio.presentation;

import java.io.File;
import java.io.IOException;

import stubs.server.StubServer;

/**
 * The server stand-in for tests: its own catalogue and storage folders, entries written the way
 * the catalogue keeps them.
 */
public final class ServerFixture {
    public static File catalogue;
    public static File storage;

    private ServerFixture() {}

    public static void start() throws Exception {
        // A new root on each call, named with System.nanoTime, keeps each test's server data
        // separate. The folders reach StubServer through system properties set before it starts.
        File root = new File(System.getProperty("java.io.tmpdir"), "stub-server-" + System.nanoTime());
        catalogue = new File(root, "catalogue");
        storage = new File(root, "storage");
        catalogue.mkdirs();
        System.setProperty("stub.catalogue", catalogue.getAbsolutePath());
        System.setProperty("stub.storage", storage.getAbsolutePath());
        StubServer.start();
    }

    public static void entry(long id, String name, int platforms, String password, String dataGroups, int start, int end)
            throws IOException {
        File dir = new File(catalogue, String.valueOf(id));
        // Every field comes from id: author Lab id, version id % 10 plus .0 (2003 gives 3.0), and
        // the experiment, package and activation ids. The group id is fixed at 12.
        AppFixture.write(new File(dir, "entry.properties"),
            "experimentName=" + name + "\nauthor=Lab " + id + "\nversion=" + id % 10 + ".0\nexperimentId={EXP-" + id
                + "}\npackageId=PKG-" + id + "\nactivationId=ACT-" + id + "\ngroupId=12\nplatforms=" + platforms
                + "\nstartDate=" + start + "\nendDate=" + end + "\ndataGroupId=" + dataGroups + "\npassword=" + password + "\n");
        // The experiment file is AppFixture.EXP with its name and experiment id replaced, written
        // alongside two one-line scenario files.
        AppFixture.write(new File(dir, "Exp" + id + "/task.exp"),
            AppFixture.EXP.replace("Stroop Task", name).replace("{0F4D1A8E-2B47-4C1B-9E4A-6D7C2A1B3C5D}", "{EXP-" + id + "}"));
        AppFixture.write(new File(dir, "Exp" + id + "/main.sce"), "trial 1\n");
        AppFixture.write(new File(dir, "Exp" + id + "/practice.sce"), "practice\n");
    }
}
