/*
 * Holds no state and no behavior beyond its no-argument constructor.
 */
package melrinor.seamless.session.realtime;

public class RealtimeChannel {
    public RealtimeChannel () {}
}
