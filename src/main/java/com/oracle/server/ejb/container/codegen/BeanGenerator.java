/*
 * Builds, as Java source text, the body of an entity bean wrapper class: its fields, constructors,
 * identity check, context handling and fixed stub methods. Text goes into one ByteString buffer,
 * created on the first generateCode call and emptied only by cleanSource. The local flag picks the
 * local or remote form of almost every emitted member. The home flag changes only the class name
 * getName reports and which linked generator setter takes effect. Class names, the primary key
 * type and the reentrant flag all come from the entity descriptor.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.server.ejb.compilation.ClassCompilation;
import com.dorbevel.util.ByteString;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

public class BeanGenerator implements CodeGenerator
{
    /**
     * Supplies every class name, the primary key class and the reentrant flag written into the
     * generated text.
     */
    private ContainerEntityDescriptor ed;
    /**
     * Read while text is appended, so a setLocal call affects output only if it comes before
     * generateCode.
     */
    private boolean local;
    /**
     * False by default; it picks the name getName returns and whether setHomeGenerator or
     * setBeanGenerator keeps its argument.
     */
    private boolean home = false;
    /**
     * Null until the first generateCode call, which creates it with an initial capacity of 2048.
     */
    private ByteString source;
    private boolean debug = true;
    private String  intfName;
    private Class intfClass;
    private String baseClassName;
    private CodeGenerator container;
    private CodeGenerator homeGenerator;
    private CodeGenerator beanGenerator;

    public BeanGenerator (ContainerEntityDescriptor ed, CodeGenerator container, Class intfClass, boolean local)
    {
        super();
        this.container = container;
        this.ed    = ed;
        this.local = local;
        this.intfClass = intfClass;
        this.intfName  = intfClass.getName();
    }

    public void setLocal(boolean local)
    {
        this.local = local;
    }

    public boolean getLocal()
    {
        return  this.local;
    }

    public void setHome(boolean home)
    {
        this.home = home;
    }

    public boolean getHome()
    {
        return this.home;
    }

    /**
     * Only appends, never resets, so a second call without cleanSource adds a second copy of every
     * member to the same buffer.
     */
    public void generateCode()
    {
        if (source == null)
            source = new ByteString(2048);

        appendFields();
        appendConstructor();
        appendIsIdenticalMethod();
        appendReActivateNewMethod();
        appendMiscNotNeededMethods();
        appendWrapperObjectMethods();
        appendPrivateMethods();
    }


    /**
     * Four outcomes: home and local give the local home impl name, home alone the home impl name,
     * local alone the local impl name, and neither the remote impl name.
     */
    public String getName()
    {
        if (home)
        {
            if (local)
                return ed.getLocalHomeImplClassName();
            return ed.getHomeImplClassName();
        }

        if (local)
           return ed.getLocalImplClassName();
        return ed.getRemoteImplClassName();

    }

    public ByteString getSource()
    {
        return this.source;
    }

    public void cleanSource()
    {
        if(source!= null)
            source.reset();
    }

    /**
     * Ignored on a home generator, so setHome must be called first to get the intended result.
     */
    public void setHomeGenerator(CodeGenerator gen) {
        if (!home) this.homeGenerator = gen;
    }

    public CodeGenerator getHomeGenerator() { return homeGenerator; }

    /**
     * Kept only when home is true, the reverse of setHomeGenerator.
     */
    public void setBeanGenerator(CodeGenerator gen) {
        if (home) this.beanGenerator = gen;
    }

    public CodeGenerator getBeanGenerator() { return beanGenerator; }

    /**
     * Emits two constructors, a full one and an empty no-argument one, both named by getName.
     */
    private void appendConstructor()
    {


        source.append("\npublic "+getName()+"(DorbevelEntityContext context, boolean init, AbstractEJBHome _myHome, com.oracle.server.ejb.persistence.pm.PersistenceManager pm)\n");
        source.append("{\n");
        source.append("   super(context, init);\n");
        source.append("   this.context = context;\n");
        source.append("   setMyHome(_myHome);\n");
        source.append("   this.pm = pm;\n");
        // Only an initialising construction registers the wrapper in the context's local or remote
        // slot and takes the bean from the context.
        source.append("   if(init)\n");
        source.append("   {\n");
        if(local)
        {
            source.append("     context.localWrapper = this;\n");
        }
        else
        {
            source.append("     context.remoteWrapper = this;\n");
        }



        // Casts to the concrete bean class so it matches the type of the object field declared by
        // appendFields.
        source.append("this.object = ("+ed.getConcreteBeanClassName()+")context.object;\n");

        source.append("   }\n");
        source.append("}\n");
        source.append("public "+getName()+"() {}\n");
    }



    private void appendFields()
    {
        source.append("\n");
        source.append(ed.getConcreteBeanClassName()+" object;\n");
        // The primary key field is typed with the descriptor's key class, so setPrimaryKey below
        // casts to the same name.
        source.append(ed.getPrimaryKeyClass().getName() + " primaryKey;\n");
        source.append("private com.oracle.server.ejb.persistence.pm.PersistenceManager pm;\n");
        source.append("\n");

    }

    private void appendWrapperObjectMethods()
    {
        source.append("public EntityContext getContext() {\n   return context;\n}\n");
        source.append("public EntityBean getBean() { \n  return (EntityBean) object;\n}\n");
        // In the generated assignBean, a null bean makes a fresh context from the home, cast to
        // the local or remote home impl class. setCtx installs it and the wrapper registers
        // itself, then the method returns early.
        source.append("public void assignBean(EntityContext ctx, EntityBean bean) { \n");
        source.append("if (bean == null) {\n");
        if(local)
        {
             source.append("DorbevelEntityContext _ctx = ((" + ed.getLocalHomeImplClassName()+ ")getMyHome()).createContext();\n");
        }
        else
        {
            source.append("DorbevelEntityContext _ctx = ((" + ed.getHomeImplClassName()+ ")getMyHome()).createContext();\n");
        }

        source.append("setCtx(_ctx);\n");
        if(local)
        {
            source.append("_ctx.localWrapper = this;\n");
        }
        else
        {
            source.append("_ctx.remoteWrapper = this;\n");
        }
        source.append("return;\n");
        source.append("}\n");
        // A non-null bean releases the current context and takes the given context and bean
        // directly.
        source.append("  releaseCtx(false);\n  this.context = (DorbevelEntityContext) ctx;\n  this.object  = (" + ed.getConcreteBeanClassName() + ") bean;\n}\n");

        source.append("public Object getPrimaryKey() {\n  return primaryKey;\n}\n");
        // The generated cast means a key of any other type fails with ClassCastException when the
        // wrapper runs.
        source.append("public void setPrimaryKey(Object key) {\n  this.primaryKey = (" + ed.getPrimaryKeyClass().getName() + ")key;\n}\n");
        // The result is fixed when the code is generated: false for local wrappers, true for
        // remote ones.
        source.append("public boolean isRemote() { \n");
        if(local)
        {
            source.append("return false;\n");
        }
        else
        {
            source.append("return true;\n");
        }
        source.append("}\n");


        source.append("public com.oracle.server.ejb.persistence.pm.PersistenceManager getPM() { \n  return this.pm;\n}\n");


    }

    private void appendPrivateMethods()
    {

        source.append("public void releaseCtx(boolean destroy) {\n   // Right now do nothing, later call releaseContext(..)\n}\n");
        source.append("public void setPM(com.oracle.server.ejb.persistence.pm.PersistenceManager pm) {\n   this.pm = pm;\n}\n");
        source.append("public void setHome(AbstractEJBHome _home) { \n  setMyHome(_home);\n}\n");
        // setCtx reads context.object after assigning, so the given context must already hold an
        // instance of the concrete bean class.
        source.append("public void setCtx(DorbevelEntityContext ctx) {\n  this.context = ctx;\n  this.object = ("+ed.getConcreteBeanClassName()+")context.object;\n}\n");


    }


    /**
     * A null argument gives false. Otherwise both forms compare runtime classes and ask the home
     * to compare primary keys. The remote form first sends CORBA stubs to the IIOP protocol
     * manager along with this class's loader.
     */
    public void appendIsIdenticalMethod()
    {
        if(local)
        {
            source.append("public boolean isIdentical(EJBLocalObject other) throws EJBException \n");
            source.append("{\n   if(other == null) return false;\n");
            source.append("   return this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equals(other.getPrimaryKey(), this);\n}\n");
        }
        else
        {
            source.append("public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException\n");
            source.append("{\n   if(other == null) return false;\n");
            source.append("   if(other instanceof javax.rmi.CORBA.Stub)\n      return com.oracle.iiop.server.POAProtocolMgr.getManager().isIdentical(this, (javax.rmi.CORBA.Stub) other, this.getClass().getClassLoader());\n");
            source.append("   else \n      return this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equals(other.getPrimaryKey(), this);\n}\n");
        }

    }



    public  void appendReActivateNewMethod()
    {
        String quickHome = (local ? "context.localHome" : "context.remoteHome");

        if (local)
        {
            source.append("protected void reActivateNewLocal () throws javax.ejb.EJBException {\n");
            // The body of reActivateNewLocal comes from ClassCompilation.convertRemoteException
            // applied to a call of reActivateNew().
            source.append(ClassCompilation.convertRemoteException("reActivateNew()", true));
            source.append("}\n");
        }

        // Emitted with an empty body in both the local and remote forms.
        source.append("protected void reActivateNew() throws java.rmi.RemoteException\n{\n");

        source.append("}\n");

    }


    public void appendMiscNotNeededMethods()
    {
        if(local)
        {
            // Only the remote form of reActivate declares RemoteException.
            source.append("protected void reActivate()\n");
        }
        else
        {
            source.append("protected void reActivate() throws java.rmi.RemoteException\n");

        }
        source.append("{\n}\n");
        source.append("public boolean getDelayUpdatesUntilCommit() {return true;} \n");
        source.append("public void setPK_X (Object pk) {} \n");
        source.append("protected EntityEJBObject __getTrail() { return null;} \n");
        source.append("public void loadState(ApplicationServerTransaction transaction) throws SQLException, ClassNotFoundException, java.io.IOException, java.rmi.RemoteException {} \n");
        source.append("public void saveState(ApplicationServerTransaction transaction) throws SQLException, java.rmi.RemoteException {} \n");
        source.append("public EntityBean getEntityBean() { return (EntityBean) this.object;}\n");
        source.append("public void setEntityBean(EntityBean object) {}\n");
        source.append("public Throwable __removeCore(ThreadState thread, Throwable methodException, boolean isUserTransaction) throws javax.ejb.RemoveException, java.rmi.RemoteException {return null;} \n");
        // The descriptor's reentrant flag is written in as a literal true or false, so changing it
        // later needs the code to be generated again.
        source.append("public boolean isRecursive()\n{\n   return "+ed.getEntityBeanDescriptor().isReentrant()+";\n}\n");
    }
}
