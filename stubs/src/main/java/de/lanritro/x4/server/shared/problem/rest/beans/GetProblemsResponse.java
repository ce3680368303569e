// Stand-in for the X4 server's GetProblemsResponse: the problems found in a repository.
package de.lanritro.x4.server.shared.problem.rest.beans;

import de.lanritro.x4.server.shared.problem.Problem;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class GetProblemsResponse {

	@XmlElement(name = "problem")
	private List<Problem> problems = new ArrayList<>();

	public GetProblemsResponse() {
	}

	public void setProblems(List<Problem> problems) {
		this.problems = new ArrayList<>(problems);
	}
}
