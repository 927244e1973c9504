/*
 * Contract for joining a room channel, sending candidates and broadcasts, and receiving join,
 * candidate and relay data callbacks over a realtime connection.
 */
package melrinor.seamless.session.realtime;

import melrinor.seamless.p2p.Candidate;

import java.util.function.Consumer;

public interface RealtimeService {

    void connect();

    void subscribe(String roomCode);

    void sendCandidate(Candidate candidate);

    void setCandidateListener(Consumer<Candidate> listener);

    void setOnChannelJoined(Runnable callback);

    void disconnect();

    void sendBroadcast(String event, String payloadJson);

    void setRelayDataListener(Consumer<RelayDataMessage> listener);
}
