/*
 * Declares the realtime operations: connect, join a room, send and receive Candidate objects,
 * disconnect and broadcast a message.
 */
package melrinor.seamless.session;

import melrinor.seamless.p2p.Candidate;

import java.util.function.Consumer;

public interface RealtimeService {

    void connect();
    void subscribe(String roomCode);

    void sendCandidate(Candidate candidate);
    void setCandidateListener(java.util.function.Consumer<Candidate> listener);

    void disconnect();

    void sendBroadcast(String room, String message);
}
