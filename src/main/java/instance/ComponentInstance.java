package instance;

/**
 * The running instance of a component, as a component may request it.
 */
public interface ComponentInstance {
}
