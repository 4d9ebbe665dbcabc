// Stand-in for icepick's @Icicle (icepick 2.x, not served by any registry): marks a field whose value Icepick saves/restores.
package icepick;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Icicle {
}
