/*
 * Checks the service configurator end to end. A template .ini is rewritten into a new file named
 * after the service, with the service id, name and JVM location filled in. A JRE without jvm.dll
 * is refused before any file is written.
 */
package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AppWindowsServiceConfigure writes a service's .ini from a template.
 */
class AppWindowsServiceConfigureTest {

    @TempDir
    Path dir;

    @Test
    void writesIniFromTemplate() throws Exception {
        Path template = dir.resolve("service.ini");
        Files.write(template, List.of("main.class=org.boris.winrun4j.AbstractService", "service.id=ID", "service.name=NAME",
                "vm.location=VM", "arg.1=a=b", "[Log]"));
        // the JRE is named as on Windows: <jre>\bin\client\jvm.dll
        String jre = dir.resolve("jre").toString();
        Files.createFile(Path.of(jre + "\\bin\\client\\jvm.dll"));

        // The arguments are, in order: template, JRE directory, service id and service name. The
        // result is written beside the template as "Sample Service.ini".
        AppWindowsServiceConfigure.main(new String[] {template.toString(), jre, "samplesvc", "Sample Service"});

        // Only the three keyed lines change: arg.1=a=b keeps its second '=', and the [Log] section
        // header passes through untouched.
        assertEquals(List.of("main.class=org.boris.winrun4j.AbstractService", "service.id=samplesvc", "service.name=Sample Service",
                "vm.location=" + jre + "\\bin\\client\\jvm.dll", "arg.1=a=b", "[Log]"),
                Files.readAllLines(dir.resolve("Sample Service.ini")));
    }

    @Test
    void refusesJreWithoutJvm() {
        Exception e = assertThrows(Exception.class, () -> new AppWindowsServiceConfigure().processFile(
                new String[] {dir.resolve("service.ini").toString(), dir.resolve("nojre").toString(), "id", "name"}));
        assertTrue(e.getMessage().startsWith("Unable to locate jvm.dll"));
        // Neither the template nor the JRE exists here, and the refusal leaves no name.ini behind.
        assertFalse(new File(dir.toFile(), "name.ini").exists());
    }
}
