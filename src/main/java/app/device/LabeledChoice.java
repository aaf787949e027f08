package app.device;

import java.io.Serializable;

/**
 * Stores a label-value combination with a selected flag.
 */
public class LabeledChoice implements Serializable
{
	/**
	 * Label of the choice item
	 */
	private String label;

	/**
	 * Value of the choice item
	 */
	private String value;

	/**
	 * Is the choice item selected
	 */
	private boolean selected;

	/**
	 * Create a LabeledChoice instance with null label and value, and the
	 * selected flag initially false.
	 */
	public LabeledChoice()
	{
		// The selected flag defaults to false.
		this.label = null;
		this.value = null;
		this.selected = false;
	}

	/**
	 * Create a LabeledChoice instance with the label, value and selected
	 * flag provided in the passed in parameters.
	 * @param label
	 * @param value
	 * @param selected
	 */
	public LabeledChoice(final String label, final String value, final boolean selected)
	{
		// Arguments are stored as given. Any of them may be null, and nothing is checked.
		this.label = label;
		this.value = value;
		this.selected = selected;
	}

	/**
	 * Get the LabeledChoice label.
	 * @return LabeledChoice label.
	 */
	public String getLabel()
	{
		return this.label;
	}

	/**
	 * Get the LabeledChoice value.
	 * @return LabeledChoice value.
	 */
	public String getValue()
	{
		return this.value;
	}

	/**
	 * Get the LabeledChoice selected flag.
	 * @return LabeledChoice selected flag.
	 */
	public boolean isSelected()
	{
		return this.selected;
	}

	/**
	 * to String override of the LabeledChoice.
	 */
	@Override
	public String toString()
	{
		// Returns null for a choice built with the no-argument constructor.
		return this.getLabel();
	}
}
