package unnamed;

/**
 * Gives the current key state to a SplashScreen.
 */
public interface InputState {

	int getKeyState();
}
