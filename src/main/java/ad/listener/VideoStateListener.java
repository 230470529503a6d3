package ad.listener;

/**
 * MediaView's player events: the first prepare, the end of play, and a player error or no network.
 */
public interface VideoStateListener {
  /**
   * Called on the first prepare only, not on later ones.
   */
  void onVideoStart();

  void onVideoStop();

  void onVideoError();
}
