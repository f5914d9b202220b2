package com.obnetia.event;

/**
 * Unlike GetAgentProperty, the caller supplies the property value at construction instead of a
 * handler filling it in.
 */
public class SetAgentProperty extends BaseEvent {

	/**
	 * Sets an agent property.
	 * 
	 * @param source
	 * @param url
	 *            Requested agent.
	 * @param key
	 *            Requested property key.
	 * @param obj
	 *            The object to set as property.
	 */
	public SetAgentProperty(Object source, String url, String key, Object obj) {
		// All three values are stored as given; a null url, key or value is not rejected here.
		super(source);
		this.mUrl = url;
		this.mKey = key;
		this.mProperty = obj;
	}

	/**
	 * @return Key of requested property.
	 */
	public String getKey() {
		// The key is returned as stored, so it reflects any later setKey call.
		return this.mKey;
	}

	/**
	 * The object to set for requested agent's requested property.
	 */
	public Object getProperty() {
		return this.mProperty;
	}

	/**
	 * @return Url used to identify agent whose property is requested.
	 */
	public String getUrl() {
		return this.mUrl;
	}

	/**
	 * @param key
	 *            Key of requested property.
	 */
	public void setKey(String key) {
		this.mKey = key;
	}

	/**
	 * @param obj
	 *            The object to set for requested agent's requested property.
	 */
	public void setProperty(Object obj) {
		this.mProperty = obj;
	}

	/**
	 * @param url
	 *            Requested agent to set the property for.
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * An Url used to identify agent whose property is requested.
	 * 
	 */
	private String mUrl = null;

	/**
	 * The property key that is requested.
	 * 
	 */
	private String mKey = null;

	/**
	 * The object to set for requested agent's requested property.
	 * 
	 */
	private Object mProperty = null;
}
