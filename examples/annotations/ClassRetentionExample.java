package annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.util.Arrays;

import org.junit.Test;

/** ClassRetention marks types; the mark stays in the class file and is not seen at run time. */
public class ClassRetentionExample {
    @ClassRetention
    static class Marked {
    }

    @Test
    public void run() {
        System.out.println("ClassRetention targets " + Arrays.toString(ClassRetention.class.getAnnotation(Target.class).value())
            + ", retention " + ClassRetention.class.getAnnotation(Retention.class).value()
            + "; seen on Marked at run time: " + Marked.class.isAnnotationPresent(ClassRetention.class));
    }
}
