/*
 * Serializable, so links can travel in Intent extras or Bundles.
 */
package model;

import java.io.Serializable;

/**
 * A titled web address kept with an option.
 */
public class Link implements Serializable {
	public int id;
	public int optionId;
	public String title;
	public String url;
}
