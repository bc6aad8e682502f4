package com.bridator.cli.utils;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;

public class ClasspathAnnotationScanner {

    private ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
    
    /**
     * Find all classes in the given packages that match the configured include filters.
     * 
     * @param basePackages    the package names to scan
     * @return    the {@link Collection} of matching classes
     */
    public Collection<Class<?>> findClasses(String... basePackages) {
        // The result is a list, not a set. Overlapping packages return the same class more than
        // once, in scan order.
        List<Class<?>> classes = new ArrayList<Class<?>>();
    
        for (String pkg : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                // Classes load through the default class loader. A name that cannot be resolved
                // throws IllegalArgumentException.
                classes.add(ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
            }
        }
        
        return classes;
    }
    
    /**
     * Adds an include filter for the scanner. See {@link ClassPathScanningCandidateComponentProvider#addIncludeFilter(TypeFilter)}
     * @param filter
     */
    public ClasspathAnnotationScanner withIncludeFilter(TypeFilter filter) {
        // Filters accumulate on the one shared scanner, and any filter can match. Returns this so
        // calls can be chained.
        scanner.addIncludeFilter(filter);
        return this;
    }
    
    /**
     * Adds an include filter matching classes annotated with the given annotation. See {@link ClassPathScanningCandidateComponentProvider#addIncludeFilter(TypeFilter)}
     * @param annotationClass
     */
    public ClasspathAnnotationScanner withAnnotationFilter(Class<? extends Annotation> annotationClass) {
        return withIncludeFilter(new AnnotationTypeFilter(annotationClass));
    }
}
