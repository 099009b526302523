/*
 * Delivers a JMS message to a message-driven bean on the current thread. run() binds the user and
 * home to the thread's ThreadState, takes a bean from the home, resumes the server session's
 * transaction for container-managed beans, and calls onMessage. Without a server session the bean
 * goes back to the home after each message, and queued invocations are drained in the same loop.
 * With a server session, the session and the bean are released in the final cleanup, where one
 * waiting invocation may run on this thread. Any transaction left on the thread state is ended,
 * and the state is reset before run returns.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.jms.NorraDexSession;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.MessageDrivenBean;
import javax.jms.Message;
import javax.jms.MessageListener;

public class MessageDrivenBeanInvocation implements Runnable
{
  /**
   * Supplies bean instances, the startTX flag, the container used for logging and the handler
   * bookkeeping.
   */
  private MessageDrivenHome home;
  /**
   * Replaced by each queued invocation's message while the loop drains them.
   */
  private Message message;
  private User user;
  /**
   * Null when the invocation is not tied to a server session; run() sets it to null once the
   * session is released.
   */
  private NorraDexSession serversession;

  public MessageDrivenBeanInvocation(MessageDrivenHome home, NorraDexSession serversession, Message message, User user)
  {
    this.home = home;
    this.message = message;
    this.user = user;
    this.serversession = serversession;
  }

  public void run()
  {
      if ( ApplicationServer.DEBUG ) {
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: InvocationThread; begin");
      }

      MessageDrivenBean bean = null;
      ThreadState state = ThreadState.getCurrentState();
      // Set once onMessage has run for a server session; it tells finally-2 to hand the bean back
      // to the home rather than only lower the active handler count.
      boolean releaseBean_flag = false;
      // True from the start with a server session, so that path never calls returnOrReuse. Without
      // one it becomes true only when the loop ends normally, so a failure before that still calls
      // returnOrReuse at the end.
      boolean returnedHandler = false;
      if ( serversession != null ) {
          returnedHandler = true;
      }
      try {
         state.user = user;
         state.contextContainer = home;
         try {
             if ( home.startTX ) {
                 // this is a container managed bean
                 if ( ApplicationServer.DEBUG ) {
                     System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: CMT");
                 }

                 if ( serversession!= null ){
                     if ( ApplicationServer.DEBUG ) {
                         System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: ServerSession txn="+serversession.getTransaction());
                     }

                     try {
                         // Bean creation may leave a transaction on the thread, and
                         // cleanTransaction rolls it back before the server session's transaction
                         // is resumed on this thread.
                         bean = (MessageDrivenBean)(home.getInstance());
                     } finally {
                         // roll back any transaction left active by the bean creation
                         cleanTransaction();
                     }
                     this.home.container.application.getServer().getTransactionManager().resume(serversession.getTransaction());
                 }
             } else {
                 if ( ApplicationServer.DEBUG ) {
                     System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: BMT");
                 }

                 // this is a bean managed bean
                 if ( serversession != null ){
                     if ( ApplicationServer.DEBUG ) {
                         System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: ServerSession");
                     }

                     try {
                         // Bean-managed beans get no transaction resumed; only a transaction left
                         // over from creation is rolled back.
                         bean = (MessageDrivenBean)(home.getInstance());
                     } finally {
                         // roll back any transaction left active by the bean creation
                         cleanTransaction();
                     }
                 }
             }

             if ( serversession == null ) {
                 // Without a server session the bean comes straight from the home, and no creation
                 // transaction is rolled back.
                 bean = (MessageDrivenBean)(home.getInstance());
             }

             try {
                 // Without a server session the bean goes back to the home after each message; an
                 // invocation the home hands back from its queue is then delivered to the same bean
                 // in the same handler slot. Otherwise one pass sets returnedHandler and leaves.
                 while (true) {
                     if ( ApplicationServer.DEBUG ) {
                         System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: before bean.onMesage()");
                     }

                     // A null message skips onMessage, but the bean is still released below.
                     if ( message != null ) {
                         ((MessageListener)bean).onMessage(message);

                         if ( ApplicationServer.DEBUG ) {
                             System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: after bean.onMesage()");
                         }                                         
                     }

                     MessageDrivenBeanInvocation next = null;

                     if ( serversession != null ) {
                         // this is the serversession thread
                         if ( ApplicationServer.DEBUG ) {
                             System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: release bean instance");
                         }

                         // set the flag, at the end off the "finally-2" we will peform release_instance"
                         releaseBean_flag = true;
                     } else {
                         // Hands the bean back. A non-null result is a queued invocation whose
                         // message and user are taken over while the same bean keeps running.
                         next = home.releaseInstance(bean);
                     }
                     
                     if ( next != null ) {
                         message = next.message;
                         state.user = next.user;
                     } else {
                         returnedHandler = true;
                         break;
                     }
                 } // while

             } catch ( Throwable t2 )  {
                 // A failure in onMessage is logged and the current transaction is marked
                 // rollback-only; finally-1 then ends it.
                 home.getContainer().getApplication().log("Error in executing MessageDrivenBean::onMessage method " + home.descriptor.getName() + ": " + t2, t2 );
                 // Set transaction rollback_only state
                 setRollbackOnly();
             }

         } catch (InvocationTargetException e) {
             // The target exception, not the InvocationTargetException wrapper, is logged as the
             // cause.
             home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + e, e.getTargetException());
         } catch (InstantiationException e) {
             home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + e, e);
         } catch (IllegalAccessException e) {
             home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + e, e);
         } catch (Throwable t) {
             // This is an internal oc4j server error (Runtime or whatever).
             home.getContainer().getApplication().log("Error creating MessageDrivenBean " + home.descriptor.getName() + " instance: " + t, t);
         } finally {
             // finally-1 runs before finally-2, so the server session still exists when its
             // transaction reference is cleared here. end() is called on whatever transaction the
             // thread state still holds, including a rollback-only one.
             if (state.transaction != null) {
                 if ( ApplicationServer.DEBUG ) {
                     System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: finally-1 CMT txn="+state.transaction);
                 }

                 try {
                     state.transaction.end();
                 } catch  ( Throwable t ) {
                     this.home.container.application.log("MessageDrivenBeanInvocation::run: Error in transaction", t );
                 }

                 state.transaction = null;

                 if ( serversession != null ){
                     if ( ApplicationServer.DEBUG ) {
                         System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: finally-1 Setting serversession transaction to null");
                     }
                     
                     serversession.setTransaction(null);
                }
            }
        }
      } finally {
          // This runs even when bean creation failed, so the server session is released in every
          // case.
          if ( serversession != null ) {
              if ( ApplicationServer.DEBUG ) {
                  System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: finally-2 OJMS");
              }

              serversession.release(false);
              serversession = null;

              if ( releaseBean_flag ) {
                  if ( ApplicationServer.DEBUG ) {
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::run: finally-2 OJMS Releasing bean instance");
                  }
                  // A message waiting for a handler takes over this handler's slot and runs here.
                  MessageDrivenBeanInvocation waiting = this.home.releaseInstance(bean);
                  // waiting.run() executes on this thread before this invocation's state.reset
                  // below, and that nested run resets the thread state itself.
                  if ( waiting != null ) {
                      waiting.run();
                  }
              } else {
                  // No bean was handed back, because creation failed or onMessage threw before the
                  // flag was set, so only the active handler count goes down.
                  this.home.decrementActiveHandlers();
              }
          }
          state.reset(home.container.application);
      }

      // Without a server session this is reached only when creation or onMessage failed, so the
      // loop never returned its handler to the home.
      if ( returnedHandler == false ) {
          this.home.returnOrReuse();
      }

  } // run

  /**
   * Rolls back and detaches any transaction on the thread state. Errors are logged, not thrown, so
   * the finally block around bean creation cannot replace an exception already in flight.
   */
  public void cleanTransaction()
  {
    ThreadState state = ThreadState.getCurrentState();
    if (state.transaction != null) {
        if ( ApplicationServer.DEBUG ) {
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::cleanTransaction: after ejbCreate; rollback active txn="+state.transaction);
        }

        try {
            state.transaction.rollback();
        } catch ( Throwable t  ) {
            this.home.container.application.log("MessageDrivenBeanInvocation::cleanTransaction: Error in transaction", t );
        }
        state.transaction = null;
    }
  } // cleanTransaction
  
   /**
    * Marks the thread's transaction rollback-only without detaching it, so finally-1 in run()
    * still ends it. With no transaction it does nothing.
    */
   public void setRollbackOnly()
   {
       ThreadState state = ThreadState.getCurrentState();
       if (state.transaction != null) {
           if ( ApplicationServer.DEBUG ) {
               System.out.println("Thr[" + ThreadState.getCurrentState().toString() +"]-" +"MessageDrivenBeanInvocation::setRollbackOnly: set txn.setRollbackOnly active txn="+state.transaction);
           }

           try {
               state.transaction.setRollbackOnly();
           } catch ( Throwable t  ) {
               this.home.container.application.log("MessageDrivenBeanInvocation::setRollbackOnly: Error in transaction", t );
           }
       }    
   }

   public String toString()
   {
     return "MessageDrivenBean invocation: '"+message+"', "+home;
   }

}
