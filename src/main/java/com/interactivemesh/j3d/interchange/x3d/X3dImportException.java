package com.interactivemesh.j3d.interchange.x3d;

// -----------------------------------------------------------------------
/**
 * Abstraction for exceptions that can occur during X3D imports.
 */
public final class X3dImportException
	extends RuntimeException
{
	/**
	 * Modifier to make the exception self-explaining.
	 */
	enum Type
	{
		FILE,    // The given X3D resource couldn't be accessed.
		FORMAT,  // Error in the syntax of an X3D file.
		PARSE    // Error parsing an X3D file.
	}

	// Instance fields

	private Type type = null;   // The modifier
	
	// Constructors

	/**
	 * Constructs a new X3dImportException with
	 * <code>null</code> as its detail message.
	 */
	X3dImportException()
	{
		super();
	}
	
	/**
	 * Constructs a new X3dImportException with
	 * the specified detail message.
	 */
	X3dImportException(String message)
	{
		super(message);
	}
	
	/**
	 * Constructs a new X3dImportException with
	 * the specified detail message and cause.
	 */
	X3dImportException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**
	 * Constructs a new X3dImportException with
	 * the specified cause.
	 *
	 * @param cause the cause (which is saved for later retrieval by
	 *              the getCause() method).  (A null value is
	 *              permitted, and indicates that the cause is
	 *              nonexistent or unknown.)
	 */
	X3dImportException(Throwable cause)
	{
		super(cause);
	}

	/** The version id for serialization. */
	static final long serialVersionUID = 0L;

	// Methods

	/**
	 * Returns the exception type modifier.
	 * 
	 * @return The exception type modifier.
	 */
	Type getType()
	{
		// This is null unless setType was called. X3dModelLoader maps a null type the same way as
		// PARSE, to ParsingErrorException.
		return type;
	}

	/**
	 * Sets the exception type modifier to allow
	 * chained statements.
	 * 
	 * @return The X3dImportException itself.
	 */
	X3dImportException setType(Type type)
	{
		// Returning this lets a throw be written in one expression, as new
		// X3dImportException(msg).setType(Type.FILE).
		this.type = type;
		return this;
	}
}
