package nlk.base;

/**
 * A project (folder) as a graphical container: entities shown in a folder (annotations, links
 * to resources) name it as the container of their graphical reps. Its id is the id of the
 * container they belong to.
 */
public class GraphicalProject extends GraphicalContainer
{
	public GraphicalProject()
	{
		super(TRANSIENT_VARIABLE_COUNT);
	}

	public GraphicalProject(ObjectId id)
	{
		super(id, TRANSIENT_VARIABLE_COUNT);
	}

	public Project getProjectRef()
	{
		// setProjectRef only stores Projects. An entity ref set through the inherited setter to
		// anything else makes this cast fail.
		return (Project) getEntityRef();
	}

	public void setProjectRef(Project project)
	{
		if (project == null)
			throw new NullPointerException("project");
		setEntityRef(project);
	}

	/**
	 * This class adds no transient variables to those of GraphicalContainer.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;
	private static final long serialVersionUID = 1L;
}
