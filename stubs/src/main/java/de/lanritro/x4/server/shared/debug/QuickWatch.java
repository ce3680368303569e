// Stand-in for the X4 server's QuickWatch: the dynamic parameters, placeholders and variables at a debug stop.
package de.lanritro.x4.server.shared.debug;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class QuickWatch {

	private List<QuickWatchItem> dynamicParameters = new ArrayList<>();
	private List<QuickWatchItem> placeholders = new ArrayList<>();
	private List<QuickWatchItem> variables = new ArrayList<>();

	public QuickWatch() {
	}

	public void setDynamicParameters(List<QuickWatchItem> dynamicParameters) {
		this.dynamicParameters = new ArrayList<>(dynamicParameters);
	}

	public void setPlaceholders(List<QuickWatchItem> placeholders) {
		this.placeholders = new ArrayList<>(placeholders);
	}

	public void setVariables(List<QuickWatchItem> variables) {
		this.variables = new ArrayList<>(variables);
	}
}
