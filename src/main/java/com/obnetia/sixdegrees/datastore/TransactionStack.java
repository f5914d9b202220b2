package com.obnetia.sixdegrees.datastore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EmptyStackException;
import java.util.Stack;

import org.apache.log4j.Category;

/**
 * Transaction Stack for managing nested database transactions.
 * Verifies proper unwinding. 
 */
public class TransactionStack
{
	static final int mMaxStackSize = 64;
	static Category mLog = Category.getInstance("com.obnetia.sixdegrees.datastore");
	
	private Connection mConnection;
	private Stack mStack;
	
	/**
	 * Only the outermost push turns auto-commit off, and only the pop that empties the stack
	 * commits. Inner push/pop pairs only track nesting.
	 */
	public TransactionStack( Connection conn )
		throws SQLException
	{	
		mStack = new Stack();
		mConnection = conn;
	}
	
	/**
	 * Pop a previously pushed statement description and try to commit.
	 * An exception will be thrown if the description is different than
	 * the statement at the top of the stack.
	 */
	public String pop( String description )
		throws SQLException, DataStoreException
	{
		try
		{
			// verify expected description
			String topString = (String)mStack.peek();
			// On a mismatch this throws before popping, so the stack is left unchanged.
			if ( topString.equals(description) == false)
				throw new DataStoreException("pop(): Description does not match top of stack", null);
			// pop off stack
			mStack.pop();
			if (mStack.isEmpty())
			{
				// Commits before auto-commit is turned back on, so all nested work is committed as
				// one transaction.
				mConnection.commit();
				mConnection.setAutoCommit(true);
			}
			return topString;
		}
		catch (EmptyStackException e)
		{
			// peek on an empty Stack throws EmptyStackException, which is reported here as a
			// DataStoreException.
			throw new DataStoreException("pop(): Transaction Stack is empty.", null);
		}
	}
	
	/**
	 * Push the description of the current statement onto
	 * the stack.
	 */
	public void push( String description )
		throws DataStoreException
	{	
	
		if (mStack.size()==0)
		{
			try
			{
				// If auto-commit cannot be turned off, nothing is pushed.
				mConnection.setAutoCommit(false);
			}
			catch (SQLException sqlE)
			{
				throw new DataStoreException("TransactionStack: Problem initializing transaction.", sqlE);
			}
		}
		
		// The size is checked before the push, so the stack can reach 65 entries.
		if (mStack.size() > mMaxStackSize) {
			throw new DataStoreException("TransactionStack: Stack Overflow - more than " + mMaxStackSize + " elements on stack.", null);
		}
				
		mStack.push(description);
	}
	
	/**
	 * NOTE: This call has no effect on the underlying database.
	 * Call this method to reset the stack after a exception has occurred
	 * (and the database has been rolled back.)  Callers should avoid calling this method.
	 */
	public void reset()
	{	
		// Logs any leftover descriptions, top first, before emptying the stack.
		if ( mStack.isEmpty() == false)
		{	
			StringBuffer buf = new StringBuffer();
			buf.append("TransactionStack: Resetting Stack. Stack Contents:\n");
			while( mStack.isEmpty() == false)
			{
				String description = (String)mStack.pop();
				buf.append(description);
				buf.append("\n");
			}
			mLog.warn(buf.toString());
		}
		mStack.setSize(0);
	}
	
	/** Rollback the underlying database to its state at the beginning of the transaction. */
	public void rollback()
		throws SQLException, DataStoreException
	{
		// Throws without touching the connection when no transaction is open.
		if (mStack.isEmpty())
			throw new DataStoreException("TransactionStack: Trying to rollback an empty stack", null);
			
		StringBuffer buf = new StringBuffer();
		
		buf.append("TransactionStack: Rolling back transaction. Stack Contents:\n");
		while( mStack.isEmpty() == false)
		{
			String description = (String)mStack.pop();
			buf.append(description);
			buf.append("\n");
		}
		mLog.warn(buf.toString());
		// Rolls back only after the stack has been emptied and logged. Auto-commit stays off
		// afterwards.
		mConnection.rollback();
		mConnection.setAutoCommit(false);
		mStack.setSize(0);
	}
}
