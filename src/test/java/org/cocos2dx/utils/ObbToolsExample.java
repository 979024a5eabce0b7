package org.cocos2dx.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Plays the engine's part: starts its activity, places the zip named by -Dobb where a store
 * download puts the main OBB, then mounts and unpacks it through ObbTools.
 * Run: mvn -q test -Dtest=ObbToolsExample -Dobb=path/to/main.zip
 */
@RunWith(RobolectricTestRunner.class)
public class ObbToolsExample {
    @Test
    public void run() throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        Robolectric.buildActivity(Cocos2dxActivity.class).create();

        String obbFilepath = ObbTools.getObbFilepath();
        File obb = new File(System.getProperty("obb", ""));
        if (obb.isFile()) {
            Files.copy(obb.toPath(), Paths.get(obbFilepath));
        }
        System.out.println("OBB: " + obbFilepath);
        System.out.println("mounted: " + ObbTools.mountObb());
        ObbTools.unZipObb();
        Path out = Paths.get(ObbTools.OUT_PATH);
        if (Files.exists(out)) {
            try (Stream<Path> paths = Files.walk(out)) {
                paths.filter(Files::isRegularFile).sorted().forEach(System.out::println);
            }
        }
    }
}
