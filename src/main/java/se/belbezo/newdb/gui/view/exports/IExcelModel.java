package se.belbezo.newdb.gui.view.exports;

import java.util.List;

import se.belbezo.newdb.domain.DatabaseInstance;

/**
 * Model that receives the instances to place in an Excel document.
 */
public interface IExcelModel<T>
{
	/**
	 * Sets the {@code DatabaseInstances} that will be used for the Excel document.
	 * <p>
	 * @param instances The {@code DatabaseInstances} to export.
	 */
	void setSelectedInstances (final List<DatabaseInstance> instances);
}
