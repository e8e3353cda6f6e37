/*
 * Describes a privilege target as exactly one of three kinds: the cluster, any resource, or a
 * database and collection namespace. The setters keep the kinds exclusive by clearing the other
 * kinds when they set their own, so the last setting wins. The constructor is private, so
 * instances come from the three factories or from clone. A field-by-field clone is enough here
 * because the fields are booleans and strings.
 */
package t3.utils.access;

public class ResourcePattern implements Cloneable
{
    static public ResourcePattern forCluster()
    {
        ResourcePattern p = new ResourcePattern();

        p.setCluster(true);

        return p;
    }

    static public ResourcePattern forAnyResource()
    {
        ResourcePattern p = new ResourcePattern();

        p.setAnyResource(true);

        return p;
    }

    /**
     * Null arguments become "" through the setters, so forNamespace("", "") has no flag set and
     * prints as DB: "" Coll: "".
     */
    static public ResourcePattern forNamespace(String database, String collection)
    {
        ResourcePattern p = new ResourcePattern();

        p.setDatabase(database);
        p.setCollection(collection);

        return p;
    }


    private ResourcePattern()
    {
    }

    protected boolean cluster = false;

    protected boolean anyResource = false;

    protected String database = "";

    protected String collection = "";

    public boolean isCluster()
    {
        return cluster;
    }

    public void setCluster(boolean cluster)
    {
        this.cluster = cluster;

        // Only true clears the other kinds; setCluster(false) just drops the flag, so forCluster()
        // followed by setCluster(false) leaves an empty namespace with no flag.
        if(this.cluster)
        {
            this.anyResource = false;
            this.database = "";
            this.collection = "";
        }
    }

    public boolean isAnyResource()
    {
        return anyResource;
    }

    public void setAnyResource(boolean anyResource)
    {
        this.anyResource = anyResource;

        if(this.anyResource)
        {
            this.cluster = false;
            this.database = "";
            this.collection = "";
        }
    }

    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String db)
    {
        // Null becomes "" so getDatabase never returns null and length() is safe. An empty name
        // clears nothing: setDatabase("") on a cluster pattern keeps cluster true.
        this.database = (db != null) ? db : "";

        if(this.database.length() > 0)
        {
            this.cluster = false;
            this.anyResource = false;
        }
    }

    public String getCollection()
    {
        return collection;
    }

    public void setCollection(String coll)
    {
        this.collection = (coll != null) ? coll : "" ;

        if(this.collection.length() > 0)
        {
            this.cluster = false;
            this.anyResource = false;
        }
    }

    public String toShortString()
    {
        // The flags are checked before the namespace; with no flag set, the namespace is printed
        // even when both names are empty.
        if(isCluster())
            return "Cluster";

        if(isAnyResource())
            return "anyResource";

        return String.format("DB: \"%s\" Coll: \"%s\"", database, collection);
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }
}
