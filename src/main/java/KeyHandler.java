/**
 * Receives the command chosen on a soft-key menu.
 */
public interface KeyHandler {

	/**
	 * @param command the command id (index into AppConfig.menuLabels)
	 */
	void handleCommand(byte command);
}
