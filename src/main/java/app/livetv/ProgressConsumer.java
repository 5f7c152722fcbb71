/*
 * Abstract IntConsumer with no members of its own; subclasses supply accept(int).
 */
package app.livetv;

import java.util.function.IntConsumer;

public abstract class ProgressConsumer implements IntConsumer {
}
