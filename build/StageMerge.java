import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build step: merges the staged trees of the nine parts (target/parts/NNN_part/{java,resources})
 * into one tree (target/merged/{java,resources}) and fails when one path is staged from two parts,
 * since only one copy of a class may be built.
 */
public class StageMerge {
  public static void main(String[] args) throws IOException {
    Path parts = Paths.get(args[0]), merged = Paths.get(args[1]);
    Map<Path, Path> owner = new TreeMap<>();
    List<String> clashes = new ArrayList<>();
    List<Path> partDirs;
    try (Stream<Path> s = Files.list(parts)) { partDirs = s.sorted().collect(Collectors.toList()); }
    for (Path part : partDirs) {
      List<Path> files;
      try (Stream<Path> s = Files.walk(part)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
      for (Path file : files) {
        Path rel = part.relativize(file);
        Path first = owner.putIfAbsent(rel, part);
        if (first != null) clashes.add(rel + " is staged from " + first.getFileName() + " and " + part.getFileName());
        else {
          Path target = merged.resolve(rel);
          Files.createDirectories(target.getParent());
          Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
    if (!clashes.isEmpty()) {
      clashes.forEach(System.err::println);
      throw new IllegalStateException(clashes.size() + " path(s) staged from two parts");
    }
    System.out.println("staged " + owner.size() + " files from " + partDirs.size() + " parts");
  }
}
