import javax.microedition.lcdui.ChoiceGroup;

final class QualitySetting extends ChoiceGroup {

	static QualitySetting instance;

	/**
	 * The choice that the form shows; its first entry is the highest quality.
	 */
	QualitySetting() {
		super("Качество", ChoiceGroup.EXCLUSIVE, new String[] { "Высокое", "Среднее" }, null);
		// The last one built wins, and current() throws NullPointerException if none has been
		// built.
		QualitySetting.instance = this;
	}

	/**
	 * The index of the chosen entry, 0 for the highest quality.
	 */
	static int current() {
		return QualitySetting.instance.getSelectedIndex();
	}
}
