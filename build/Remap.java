import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

// Remap.java in.jar out.jar from=to...: rewrites class-name prefixes in every class.
public class Remap {
  public static void main(String[] a) throws Exception {
    Map<String, String> m = new LinkedHashMap<>();
    for (int i = 2; i < a.length; i++) { String[] p = a[i].split("="); m.put(p[0], p[1]); }
    Remapper r = new Remapper() {
      @Override public String map(String n) {
        for (var e : m.entrySet()) if (n.startsWith(e.getKey())) return e.getValue() + n.substring(e.getKey().length());
        return n;
      }
    };
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(a[0]));
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(a[1]))) {
      for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
        byte[] b = in.readAllBytes();
        if (e.getName().endsWith(".class")) {
          ClassWriter w = new ClassWriter(0);
          new ClassReader(b).accept(new ClassRemapper(w, r), 0);
          b = w.toByteArray();
        }
        out.putNextEntry(new ZipEntry(e.getName()));
        out.write(b);
      }
    }
  }
}
