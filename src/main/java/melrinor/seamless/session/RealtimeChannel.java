/*
 * Declares an empty public class that has no fields or methods.
 */
package melrinor.seamless.session;

public class RealtimeChannel {
}
