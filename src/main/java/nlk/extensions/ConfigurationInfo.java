package nlk.extensions;

/**
 * Keeps a config name and some related info used in the represenation of that name in the GUI.
 */
public class ConfigurationInfo {


	/**
	 * Null is rejected only here; setName stores any value, including null.
	 */
	public ConfigurationInfo(String configName) {
		if (configName == null) throw new NullPointerException("configName cannot be null");
		_configName = configName;
	}


	public void setName(String name) {
		_configName = name;
	}

	public String getName() {
		return _configName;
	}


	/**
	 * False until setUseOnStart(true) is called; the same holds for isUserCreated.
	 */
	public boolean useOnStart() {
		return _useOnStart;
	}

	public void setUseOnStart(boolean useOnStart) {
		_useOnStart = useOnStart;
	}


	public void setIsUserCreated(boolean userCreated) {
		_isUserCreated = userCreated;
	}

	public boolean isUserCreated() {
		return _isUserCreated;
	}




	private String _configName = null;

	private boolean _useOnStart = false;

	private boolean _isUserCreated = false;

}
