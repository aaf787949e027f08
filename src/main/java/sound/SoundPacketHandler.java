/*
 * Contract for the client end of a sound channel. It covers setup, start and stop, one handler for
 * each kind of incoming packet given as TransportLimits, and volume and bandwidth setters.
 */
package sound;

import app.receiver.TransportLimits;

public interface SoundPacketHandler
{
    boolean init2();

    void handlePacketInit(TransportLimits packet);

    void handlePacketPrefs(TransportLimits packet);

    void setBandwidth2(int bandwidth);

    void handlePacketEnd(TransportLimits packet);

    void handlePacketMixerCtrl(TransportLimits packet);

    void handlePacketMixerInfo(TransportLimits packet);

    boolean hasParams();

    void handleAudioData(TransportLimits packet);

    void setInputVolume(int volume);

    void handlePacketMixerByName(TransportLimits packet);

    boolean start();

    void stop();
}
