package app.drawable;

/**
 * @noinspection ForLoopReplaceableByForEach
 */
public abstract class VectorPath extends VectorNode{
    public path.PathSegment[] pathData=null;

    public int pathCount=0;
    public String pathName;

    public VectorPath(){
    }

    public path.PathSegment[] getPathData(){
        return pathData;
    }

    public String getPathName(){
        return this.pathName;
    }

    /**
     * When the new segments match the current ones in count, in type and in parameter count, the
     * values are copied into the existing objects. Otherwise pathData is replaced by the result of
     * PathUtils.deepCopy.
     */
    public void setPathData(path.PathSegment[] segments){
        boolean canMorph=true;
        // A null current or new array always takes the replace branch.
        if(pathData==null||segments==null||pathData.length!=segments.length){
            canMorph=false;
        }
        else{
            for(int i=0; i<pathData.length; i = i + 1){
                // The first mismatch is enough to rule out an in-place copy.
                if(pathData[i].type!=segments[i].type||pathData[i].params.length!=segments[i].params.length){
                    canMorph=false;
                    break;
                }
            }
        }

        //The two node list shapes are the same, only copy the value.
        if(canMorph){
            for(int i=0; i<segments.length; i = i + 1){
                pathData[i].type=segments[i].type;
                for(int j=0; j<segments[i].params.length; j = j + 1){
                    pathData[i].params[j]=segments[i].params[j];
                }
            }
        }
        else{
            pathData=path.PathUtils.deepCopy(segments);
        }
    }

    public VectorPath(VectorPath copy){
        this.pathName=copy.pathName;
        // Uses PathUtils.deepCopy rather than sharing the other path's array.
        this.pathData=path.PathUtils.deepCopy(copy.pathData);
    }
}
