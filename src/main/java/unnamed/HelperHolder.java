package unnamed;

/**
 * Created by the service at start; it holds nothing yet.
 */
public class HelperHolder {
}
