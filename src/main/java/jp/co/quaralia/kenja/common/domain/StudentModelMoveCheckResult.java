/*
 * Groups students by the outcome of a move check: each result pairs one ResultKind with a sorted
 * set of students. The create method finds or adds the result for a kind in a caller-held
 * collection, and callers then add students to that result.
 */
package jp.co.quaralia.kenja.common.domain;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class StudentModelMoveCheckResult {
    /**
     * Kind code 0 is the only movable kind here, and its message is empty.
     */
    public static final ResultKind MOVABLE = new ResultKind(new Integer(0), true, "");
    /**
     * Kind code 1 is not movable and carries a non-empty message.
     */
    public static final ResultKind SUBCLASS_COMPLETION_GROUP_NOT_FOUND = new ResultKind(new Integer(1), false, "選択グループが設定されていません。");
    
    private final ResultKind _resultKind;
	private final Set _students;
    
    public static final class ResultKind {
        private final Integer _kindCd;
		private final boolean _isMovable;
		private final String _message;
        
        private ResultKind(final Integer kindCd, final boolean isMovable, final String message) {
            _kindCd = kindCd;
            _isMovable = isMovable;
            _message = message;
        }
        
        public Integer getKindCd() {
            return _kindCd;
        }
        
        public boolean isMovable() {
            return _isMovable;
        }
        
        public String getMessage() {
            return _message;
        }
    }
    
    /**
     * The set is a TreeSet, so students are kept in natural order and a student comparing equal to
     * one already held is not added again.
     */
    StudentModelMoveCheckResult(final ResultKind resultKind) {
    	_resultKind=resultKind;
        _students=new TreeSet();
    }
    
    public ResultKind getResultKind() {
        return _resultKind;
    }
    
    public void addStudent(final Student student) {
    	_students.add(student);
    }
    
    /**
     * Returns the live set rather than a copy, so changes made through it alter this result.
     */
    public Collection getStudents() {
    	return _students;
    }
    
    /**
     * Returns the result with the given kind from moveResults,
     * creating and adding a new one if none exists yet.
     */
    public static StudentModelMoveCheckResult create(final ResultKind resultKind, final Collection moveResults) {
    	for (Iterator it = moveResults.iterator(); it.hasNext();) {
			StudentModelMoveCheckResult moveResult = (StudentModelMoveCheckResult) it.next();
            // ResultKind does not override equals, so a result matches only when it holds the very
            // same kind instance.
            if(moveResult.getResultKind().equals(resultKind))
                return moveResult;
        }
        StudentModelMoveCheckResult moveResult = new StudentModelMoveCheckResult(resultKind);
        // Because a new result is added here, moveResults must accept additions.
        moveResults.add(moveResult);
        return moveResult;
    }
}
